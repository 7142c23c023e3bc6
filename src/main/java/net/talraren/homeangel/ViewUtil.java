/*
 * Builds Android form widgets in code, all constructed with the shared activity held in
 * Util.activity, so that activity must be set before any method here runs. The long
 * createLinearLayout overload does the real work: it wraps an EditText in a TextInputLayout inside
 * a full-width row and, depending on field_type, adds a spinner, a switch, a date or date-time
 * picker, a numeric key filter or a multi-choice dialog. In every case the EditText holds the
 * field's current value as text. The shorter overloads fill in defaults and delegate to it, and
 * createButton makes weighted buttons that report clicks through a Handler.
 */
package net.talraren.homeangel;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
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
import java.util.Date;

public class ViewUtil {

    /**
     * Every widget in this class is constructed with this activity as its context.
     */
    public static Activity getActivity() {
        return Util.activity;
    }

    public static LinearLayout createLinearLayout() {
        return createLinearLayout(null);
    }

    /**
     * The row spans the parent's width and wraps its content height; a null tag leaves the view
     * untagged.
     */
    public static LinearLayout createLinearLayout(String tag) {
        LinearLayout ll = new LinearLayout(getActivity());
        if (tag != null) {
            ll.setTag(tag);
        }
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return ll;
    }

    public static LinearLayout createLinearLayout(String hint, String value) {
        // Uses an empty tag, so the inner EditText is tagged with the empty string.
        return createLinearLayout("", hint, value);
    }

    public static LinearLayout createLinearLayout(String tag, String hint, String value) {
        // Defaults to a plain "edit" field that is disabled, has IME handling on and has no items,
        // handler or fragment, so the user cannot change the shown value.
        return createLinearLayout(tag, hint, "edit", value, true, null, null, true, null);
    }

    /**
     * The EditText is the one place the field's value lives: the spinner, switch and picker
     * branches write their choice back into it. A view keeps only its last click listener, so a
     * non-null handler replaces the multi-choice listener, and the date and datetime listeners,
     * set later, replace the handler's.
     */
    public static LinearLayout createLinearLayout(String tag, String hint, final String field_type, String value, boolean set_disabled, final String items, final Handler handler, boolean allow_ime, final Fragment fragment) {
        // A null value is treated as empty so the equals and isEmpty checks below cannot throw.
        if (value == null) {
            value = "";
        }
        LinearLayout layout = createLinearLayout();
        final EditText editText = new EditText(getActivity());
        editText.setHint(hint);
        editText.setTag(tag);
        editText.setText(value);

        // With IME handling on, an empty value is stored as a single space, so later reads of this
        // field return " " rather than an empty string.
        if (allow_ime && value.isEmpty()) {
            editText.setText(" ");
        }
        if (allow_ime) {
            // From Honeycomb on, the text is typed as plain text and is selectable; below that,
            // the input type is cleared but the view can still take focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                editText.setTextIsSelectable(true);
            } else {
                editText.setRawInputType(InputType.TYPE_NULL);
                editText.setFocusable(true);
            }
        }
        // This disables only the EditText; the spinner and switch are disabled separately below,
        // and the pickers check set_disabled on each click.
        if (set_disabled) {
            editText.setEnabled(false);
        }
        LinearLayout.LayoutParams eParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(eParam);
        // Weight of the text column within the row: 1 by default, 0.5 for a spinner that takes the
        // other 0.5, and 0.8 beside a switch, which wraps its own width.
        float lp_weight = 1;
        if (field_type.equals("spinner")) {
            lp_weight = 0.5f;
        } else if (field_type.equals("switch")) {
            lp_weight = 0.8f;
        } else if (field_type.equals("number")) {
            Util.log(field_type);
            // Number fields accept only digits, '.', ',' and '-'; the key listener narrows what
            // the decimal input type alone would allow.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        } else if (field_type.equals("multi") || field_type.equals("multichoice")) {
            Util.log(field_type);
            // Multi-choice fields cannot be typed into. A tap opens a checklist built from items
            // through Util.toArray, with the current text as the checked set, and the confirmed
            // choices are joined back into the text. With null items, a tap does nothing.
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (items != null) {
                        String checked = editText.getText().toString();
                        Util.showAlertMultiChoice("", Util.toArray(items), Util.toArray(checked), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = Util.join(Util.getAlertMultiChoiceCheckedItem(dialog));
                                editText.setText(value);
                            }
                        });
                    }
                }
            });
        } else {
            // Any other type that is given items has them attached by Util.setEditTextItem and
            // loses its key listener, so keys no longer edit it.
            if (items != null) {
                Util.setEditTextItem(editText, items);
                editText.setKeyListener(null);
            }
        }
        // A handler turns the field into a button: it is not focusable, and each tap sends an
        // empty message with what 0.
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
        // The TextInputLayout carries the weight, and the EditText inside it fills it.
        TextInputLayout inputLayout = new TextInputLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, lp_weight);
        inputLayout.setLayoutParams(lp);
        inputLayout.addView(editText, eParam);
        layout.addView(inputLayout);

        if (field_type.equals("spinner")) {
            Spinner spinner = new Spinner(getActivity());
            // The spinner is a fixed 48dp high and takes the weight left over: 1 - 0.5 = 0.5 of
            // the row.
            spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dp2px(48), 1 - lp_weight));
            spinner.setGravity(Gravity.BOTTOM);
            // Selecting an item copies Util.getSpinnerValue into the hidden EditText; null items
            // are passed as an empty string, and the current value is passed along with them.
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
            if (set_disabled) {
                spinner.setEnabled(false);
            }
            layout.addView(spinner);
        } else if (field_type.equals("switch")) {
            Switch tSwitch = new Switch(getActivity());
            tSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Only the exact text "1" starts the switch checked; any other value, including " "
            // from the empty-value case, starts it unchecked.
            if (value.equals("1")) {
                tSwitch.setChecked(true);
            }
            tSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling writes "1" or "0" into the EditText, so after the first toggle a
                    // switch field's value is one of those two.
                    if (isChecked) {
                        editText.setText("1");
                    } else {
                        editText.setText("0");
                    }
                }
            });
            // The EditText under a switch is disabled whatever set_disabled says.
            editText.setEnabled(false);
            if (set_disabled) {
                tSwitch.setEnabled(false);
            }
            layout.addView(tSwitch);
        } else if (field_type.equals("date")) {
            // Date fields open a picker on tap instead of taking focus; when set_disabled is true
            // the tap is ignored.
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (set_disabled) {
                        return;
                    }
                    String value = editText.getText().toString();
                    // The picker starts at the date parsed from the current text by
                    // Util.getCalendar.
                    Calendar calendar = Util.getCalendar(value);
                    DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                            // The dialog reports months zero-based, like Calendar.MONTH, so one is
                            // added before Util.getDate: picking the third month arrives as 2 and
                            // is passed as 3. The result is written back as yyyy-MM-dd.
                            Date date = Util.getDate(year, month + 1, day);
                            String dateStr = Util.getDateFormat(date, "yyyy-MM-dd");
                            editText.setText(dateStr);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                    // Without a fragment there is no manager to show the dialog, so the tap has no
                    // visible effect.
                    if (fragment != null) {
                        dpd.show(fragment.getFragmentManager(), null);
                    }
                }
            });
        } else if (field_type.equals("datetime")) {
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (set_disabled) {
                        return;
                    }
                    // Date-time editing is two chained dialogs: the date is chosen first, then the
                    // time.
                    String oldValue = editText.getText().toString();
                    final Calendar calendar = Util.getCalendar(oldValue);
                    DatePickerDialog datepicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                            Date date = Util.getDate(year, month + 1, day);
                            String dateStr = Util.getDateFormat(date, "yyyy-MM-dd");
                            String value = editText.getText().toString();
                            // Util.replaceDate swaps only the date part of the current text, so
                            // the old time part stays until the time dialog replaces it.
                            value = Util.replaceDate(value, dateStr);
                            editText.setText(value);
                            // The time dialog opens only after a date is set, and it starts at the
                            // hour and minute parsed from the text at the moment of the tap.
                            TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                    // Seconds are always written as 00: hour 9 and minute 5 give
                                    // "09:05:00", which Util.replaceTime merges into the text.
                                    String dateStr = String.format("%02d:%02d:00", hourOfDay, minute);
                                    String value = editText.getText().toString();
                                    value = Util.replaceTime(value, dateStr);
                                    editText.setText(value);
                                }
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
                            if (fragment != null) {
                                tpd.show(fragment.getFragmentManager(), null);
                            }
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
                    if (fragment != null) {
                        datepicker.show(fragment.getFragmentManager(), null);
                    }
                }
            });
        }

        // Spinner and switch rows keep their EditText INVISIBLE rather than GONE, so it still
        // holds the value and still takes its weighted share of the row.
        if (field_type.equals("spinner") || field_type.equals("switch")) {
            editText.setVisibility(View.INVISIBLE);
        }

        return layout;
    }

    /**
     * Clicks send message what 0.
     */
    public static Button createButton(String title, Handler handler) {
        return createButton(title, handler, 0);
    }

    /**
     * Weight 1 lets buttons placed in one row share its width equally. Each click sends an empty
     * message with the given id; with a null handler the click does nothing.
     */
    public static Button createButton(String title, final Handler handler, final int id) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        Button btn = new Button(getActivity());
        btn.setLayoutParams(lp);
        btn.setText(title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null)
                    handler.sendEmptyMessage(id);
            }
        });
        return btn;
    }
}
