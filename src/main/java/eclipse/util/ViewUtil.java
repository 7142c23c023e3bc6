/*
 * Builds form widgets in code on the shared Util.activity. Each row is a LinearLayout, horizontal
 * by default, that wraps an EditText in a TextInputLayout and may add a Spinner or a Switch beside
 * it. Depending on the type, a tap opens a choice dialog, a date picker or a date-and-time picker.
 * The EditText is tagged with the field name and always holds the field's value; the companion
 * widgets and dialogs write their result back into it, so callers read values from that tagged
 * EditText. createButton makes weighted buttons that post Handler messages. Util.activity must be
 * set before any call, since every view is created with it as context.
 */
package eclipse.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import eclipse.Util;

import java.util.Calendar;

public class ViewUtil {

    /**
     * Every view in this class is constructed with this activity as its context.
     */
    public static Activity getActivity() {
        return Util.activity;
    }

    public static LinearLayout createLinearLayout() {
        return createLinearLayout(null);
    }

    /**
     * The tag is set only when one is given. The row fills the parent's width and wraps its
     * content's height.
     */
    public static LinearLayout createLinearLayout(String layout_tag) {
        LinearLayout layout = new LinearLayout(getActivity());
        if (layout_tag != null) {
            layout.setTag(layout_tag);
        }
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Uses an empty field tag, so the EditText is tagged "".
     */
    public static LinearLayout createLinearLayout(String hint, String value) {
        return createLinearLayout("", hint, value);
    }

    /**
     * Defaults to type "edit", mode true and isView true, with no items, handler or fragment,
     * which gives a disabled, selectable display row.
     */
    public static LinearLayout createLinearLayout(final String field, String hint, String value) {
        return createLinearLayout(field, hint, "edit", value, true, null, null, true, null);
    }

    /**
     * type selects the behaviour: "number", "multi" or "multichoice", "spinner", "switch", "date"
     * and "datetime"; any other value is a plain text field. mode true disables the widgets and
     * stops the pickers from opening. isView makes the text selectable for display. A handler
     * takes over taps, and f is needed for the date and time pickers to be shown. A null value is
     * treated as "".
     */
    public static LinearLayout createLinearLayout(final String field, String hint, String type, String value, final boolean mode, final String items, final Handler handler, boolean isView, final Fragment f) {
        if (value == null) value = "";
        LinearLayout layout = ViewUtil.createLinearLayout();
        final EditText editText = new EditText(getActivity());
        editText.setHint(hint);
        editText.setTag(field);
        editText.setText(value);
        if (isView) {
            // In view mode an empty value is shown as a single space, so reading the field back
            // returns " " rather than "".
            if (value.isEmpty()) {
                editText.setText(" ");
            }
        }
        if (isView) {
            // On API 11 and later the field keeps its text input class and becomes selectable;
            // older versions get TYPE_NULL and only focusability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                editText.setTextIsSelectable(true);
            } else {
                editText.setRawInputType(InputType.TYPE_NULL);
                editText.setFocusable(true);
            }
        }
        if (mode) {
            editText.setEnabled(false);
        }
        LinearLayout.LayoutParams edit_text_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(edit_text_params);

        // weight is the text field's share of the row's width. A spinner row gives 0.5 to the
        // field and 1 - 0.5 = 0.5 to the spinner. A switch row gives the field 0.8, and the
        // switch, which has no weight, wraps its own width.
        float weight = 1.0f;

        if (type.equals("spinner")) {
            weight = 0.5f;
        } else if (type.equals("switch")) {
            weight = 0.8f;
        } else if (type.equals("number")) {
            Util.log(type);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            // No keyboard appears. A tap opens a multi-choice dialog listing items, with the
            // entries in the current text pre-checked (both are split by Util.toArray). Every
            // click in the dialog rewrites the text with Util.join of the checked items. With null
            // items a tap does nothing.
            if (type.equals("multi") || type.equals("multichoice")) {
                Util.log(type);
                editText.setInputType(InputType.TYPE_NULL);
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (items != null) {
                            String s = editText.getText().toString();
                            Util.showAlertMultiChoice("", Util.toArray(items), Util.toArray(s), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editText.setText(Util.join(Util.getAlertMultiChoiceCheckedItem(dialog)));
                                }
                            });
                        }
                    }
                });
            } else {
                // This branch also covers "date", "datetime" and plain types. When items are
                // given, they are attached through Util.setEditTextItem, and removing the key
                // listener stops the user from typing.
                if (items != null) {
                    Util.setEditTextItem(editText, items);
                    editText.setKeyListener(null);
                }
            }
        }

        // A handler switches the field to TYPE_NULL, which overrides the number input type, and
        // makes a tap send message 0. setOnClickListener replaces any earlier listener, so this
        // replaces the multi-choice dialog. The date and datetime branches below run afterwards
        // and replace this listener in turn.
        if (handler != null) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(0);
                }
            });
        }

        // The TextInputLayout carries the row weight and shows the hint; the EditText sits inside
        // it at full width.
        TextInputLayout presenter = new TextInputLayout(getActivity());
        presenter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        presenter.addView(editText, edit_text_params);
        layout.addView(presenter);

        if (type.equals("spinner")) {
            Spinner spinner = new Spinner(getActivity());
            // The spinner is 48dp tall, converted with Util.dp2px, and takes the remaining 1 -
            // weight of the row.
            spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dp2px(48), 1.0f - weight));
            spinner.setGravity(Gravity.BOTTOM);
            // Seeds the spinner with items (or "" when null) and the current value. Each selection
            // copies the spinner's value into the EditText, which is where the value is read from.
            Util.setSpinnerItem(spinner, items == null ? "" : items, value, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Util.log("onItemSelected");
                    String value = Util.getSpinnerValue((Spinner) parent);
                    Util.log(value);
                    editText.setText(value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (mode) {
                spinner.setEnabled(false);
            }
            layout.addView(spinner);
        } else if (type.equals("switch")) {
            Switch switchBox = new Switch(getActivity());
            switchBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The switch starts checked only when value is exactly "1"; toggling it writes "1" or
            // "0" into the EditText.
            if (value.equals("1")) {
                switchBox.setChecked(true);
            }
            switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        editText.setText("1");
                    } else {
                        editText.setText("0");
                    }
                }
            });
            // The EditText is disabled so that the switch is the only way to edit this value.
            editText.setEnabled(false);
            if (mode) {
                switchBox.setEnabled(false);
            }
            layout.addView(switchBox);
        } else if (type.equals("date")) {
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In mode true the picker never opens.
                    if (mode) {
                        return;
                    }
                    // The picker starts at the date parsed from the current text by
                    // Util.getCalendar.
                    Calendar calendar = Util.getCalendar(editText.getText().toString());
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                                                                         @Override
                                                                                         public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                                                                                             // The picker's month follows Calendar.MONTH, which
                                                                                             // is zero-based, so 1 is added: a picked January
                                                                                             // arrives as 0 and is passed as 1 before formatting
                                                                                             // as yyyy-MM-dd.
                                                                                             String date = Util.getDateFormat(Util.getDate(year, month + 1, day), "yyyy-MM-dd");
                                                                                             editText.setText(date);
                                                                                         }
                                                                                     }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), false);
                    // Without a fragment there is no FragmentManager, so no dialog is shown.
                    if (f != null) {
                        datePickerDialog.show(f.getFragmentManager(), null);
                    }
                }
            });
        } else if (type.equals("datetime")) {
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode) {
                        return;
                    }
                    // This calendar comes from the text before any change, so the time picker that
                    // follows starts at the old time.
                    final Calendar calendar = Util.getCalendar(editText.getText().toString());
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                                                                         @Override
                                                                                         public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                                                                                             String date = Util.getDateFormat(Util.getDate(year, month + 1, day), "yyyy-MM-dd");
                                                                                             String text = editText.getText().toString();
                                                                                             // Only the date part of the text is replaced through
                                                                                             // Util.replaceDate; the time picker then opens to
                                                                                             // set the time part.
                                                                                             text = Util.replaceDate(text, date);
                                                                                             editText.setText(text);
                                                                                             TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                                                                                 @Override
                                                                                                 public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
                                                                                                     // Hours and minutes are zero-padded and the seconds
                                                                                                     // are fixed at 00: 9 and 5 become "09:05:00", which
                                                                                                     // Util.replaceTime puts into the text.
                                                                                                     String time = String.format("%02d:%02d:00", hourOfDay, minute);
                                                                                                     String text = editText.getText().toString();
                                                                                                     text = Util.replaceTime(text, time);
                                                                                                     editText.setText(text);
                                                                                                 }
                                                                                             }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
                                                                                             if (f != null) {
                                                                                                 timePickerDialog.show(f.getFragmentManager(), null);
                                                                                             }
                                                                                         }
                                                                                     }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), false);
                    if (f != null) {
                        datePickerDialog.show(f.getFragmentManager(), null);
                    }
                }
            });
        }

        // INVISIBLE hides the EditText but keeps its space in the row, and it still holds the
        // value written by the spinner or the switch.
        if (type.equals("spinner") || type.equals("switch")) {
            editText.setVisibility(View.INVISIBLE);
        }

        return layout;
    }

    public static Button createButton(String text, Handler handler) {
        return createButton(text, handler, 0);
    }

    /**
     * Weight 1 makes buttons placed in the same row share its width equally. A tap sends message
     * only when handler is non-null; the two-argument overload sends 0.
     */
    public static Button createButton(String text, final Handler handler, final int message) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        Button button = new Button(getActivity());
        button.setLayoutParams(params);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.sendEmptyMessage(message);
                }
            }
        });

        return button;
    }
}
