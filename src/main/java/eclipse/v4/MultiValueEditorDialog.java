/*
 * Builds a form dialog with one input row per entry in FIELDS, pre-filled from a database record
 * when ID is set, followed by two optional rows of extra buttons. Callers set the configuration
 * fields and call addButton1/addButton2 before the dialog is created, because onCreateDialog reads
 * them only once. When OK is pressed, each field's value is read back from the layout into Row and
 * passed through checkData. Unless the dialog is read-only, saveData then inserts or updates Row
 * in TABLE. Finally CloseHandler is notified and the dialog is dismissed.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import eclipse.DB;
import eclipse.R;
import eclipse.Util;
import eclipse.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Subclasses in this package customise it by setting the protected configuration fields and
 * overriding checkData.
 */
public class MultiValueEditorDialog extends BaseDialogFragment {

    /**
     * Root of the inflated form; the OK handler looks up every field's value inside this view by
     * field name, so all rows must be added beneath it.
     */
    ViewGroup dialogLayout;
    LinearLayout vLinear, btnLinear;

    protected String TITLE = "";
    protected String TABLE = "";
    /**
     * An empty ID means a new record; a non-empty ID loads the row whose "id" column equals it.
     */
    protected String ID = "";

    /**
     * FIELDS, HINTS and TYPES are parallel lists, where index i of each describes the same row;
     * HINTS and TYPES must be at least as long as FIELDS, or get(i) throws
     * IndexOutOfBoundsException.
     */
    protected ArrayList FIELDS = new ArrayList();
    protected ArrayList HINTS = new ArrayList();
    ArrayList TYPES = new ArrayList();
    /**
     * Holds field names to disable; READ_ONLY_ALL disables every field and also stops the OK
     * button from saving.
     */
    ArrayList READ_ONLY = new ArrayList();
    boolean READ_ONLY_ALL = false;
    /**
     * In view mode every row is built as type "edit", OK is hidden, Cancel is relabelled as close,
     * and saveData writes nothing.
     */
    protected boolean VIEW_MODE = false;
    protected boolean CLOSE_BUTTON = true;
    /**
     * FIELD_ITEMS maps a field name to its item list string, and HANDLER maps a field name to a
     * Handler that receives an empty message when the field is tapped.
     */
    Hashtable FIELD_ITEMS = new Hashtable();
    Hashtable HANDLER = new Hashtable();
    /**
     * Starts as the loaded record, or empty for a new one; OK overwrites it with the current field
     * values and hands it to the database.
     */
    Hashtable Row = new Hashtable();

    Handler CloseHandler = null;
    /**
     * ButtonText1 and ButtonHandler1 are parallel lists filled by addButton1 and shown as the
     * first extra row; ButtonColor is keyed by button text, so two buttons with the same text
     * share the last colour stored.
     */
    ArrayList ButtonText1 = new ArrayList();
    ArrayList ButtonHandler1 = new ArrayList();
    ArrayList ButtonText2 = new ArrayList();
    ArrayList ButtonHandler2 = new ArrayList();
    Hashtable ButtonColor = new Hashtable();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogLayout = (ViewGroup) inflater.inflate(R.layout.fragment_multivalue_editor, null);
        vLinear = (LinearLayout) dialogLayout.findViewById(R.id.vLinear);

        if (!ID.isEmpty()) {
            Row = DB.getRecord(TABLE, "id", ID);
            Util.log(Row);
        }
        for (int i = 0; i < FIELDS.size(); i++) {
            String FIELD = (String) FIELDS.get(i);
            String HINT = (String) HINTS.get(i);
            String value = "";
            // A field missing from the record gives a null value, which is passed on as-is.
            if (Row != null) value = (String) Row.get(FIELD);
            LinearLayout linear = ViewUtil.createLinearLayout(
                    FIELD,
                    HINT,
                    (VIEW_MODE) ? "edit" : (String) TYPES.get(i),
                    value,
                    READ_ONLY.contains(FIELD) || READ_ONLY_ALL,
                    (FIELD_ITEMS.containsKey(FIELD)) ? (String) FIELD_ITEMS.get(FIELD) : null,
                    (HANDLER.containsKey(FIELD)) ? (Handler) HANDLER.get(FIELD) : null,
                    VIEW_MODE,
                    this);

            vLinear.addView(linear);
        }

        // This row is added even when no buttons were registered, in which case it is simply
        // empty.
        btnLinear = new LinearLayout(getActivity());
        LinearLayout.LayoutParams btnLinearLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLinear.setLayoutParams(btnLinearLP);
        vLinear.addView(btnLinear);

        for (int i = 0; i < ButtonText1.size(); i++) {
            final String BUTTON_TEXT = (String) ButtonText1.get(i);
            final Handler BUTTON_HANDLER = (Handler) ButtonHandler1.get(i);

            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // With weight 1 each, the buttons split the row width evenly; three buttons get about
            // a third each.
            btnLP.weight = 1;
            btnLP.setMargins(10, 5, 10, 5);

            Button btn = new Button(getActivity());
            btn.setLayoutParams(btnLP);
            btn.setText(BUTTON_TEXT);
            String BUTTON_COLOR = (String) ButtonColor.get(BUTTON_TEXT);
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for an unrecognised string.
            if (BUTTON_COLOR != null) btn.setBackgroundColor(Color.parseColor(BUTTON_COLOR));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BUTTON_HANDLER != null) {
                        // The button text travels in obj, so one handler shared by several buttons
                        // can tell which one was pressed.
                        Message message = new Message();
                        message.obj = BUTTON_TEXT;
                        BUTTON_HANDLER.sendMessage(message);
                    }
                }
            });
            btnLinear.addView(btn);
        }

        btnLinear = new LinearLayout(getActivity());
        btnLinearLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLinear.setLayoutParams(btnLinearLP);
        vLinear.addView(btnLinear);

        for (int i = 0; i < ButtonText2.size(); i++) {
            final String BUTTON_TEXT = (String) ButtonText2.get(i);
            final Handler BUTTON_HANDLER = (Handler) ButtonHandler2.get(i);

            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            btnLP.weight = 1;
            btnLP.setMargins(10, 5, 10, 5);
            Button btn = new Button(getActivity());
            btn.setLayoutParams(btnLP);
            btn.setText(BUTTON_TEXT);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BUTTON_HANDLER != null) {
                        Message message = new Message();
                        message.obj = BUTTON_TEXT;
                        BUTTON_HANDLER.sendMessage(message);
                    }
                }
            });
            btnLinear.addView(btn);
        }

        // A positive listener is still needed for the button to exist; if it did the work here,
        // AlertDialog would close automatically even when checkData rejects the input.
        builder
                .setTitle(TITLE)
                .setView(dialogLayout)
                .setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // обработка назначается в OnShowListener
                    }
                })
                .setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        Dialog dialog = builder.create();

        // getButton returns the buttons only once the dialog is shown; replacing the button's own
        // click listener bypasses the automatic dismiss, so d.dismiss() below decides when to
        // close.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final AlertDialog d = (AlertDialog) dialog;
                Button btn = d.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Values are copied into Row before validation so checkData sees them; Row
                        // stays changed even when validation fails and the dialog remains open.
                        for (int i = 0; i < FIELDS.size(); i++) {
                            String FIELD = (String) FIELDS.get(i);
                            String newValue = Util.getViewData(dialogLayout, FIELD);
                            Row.put(FIELD, newValue);
                        }

                        // A false result keeps the dialog open with the user's input intact.
                        if (!checkData()) return;

                        // A fully read-only dialog skips saving but still notifies CloseHandler
                        // and closes.
                        if (!READ_ONLY_ALL) {
                            saveData();
                        }

                        if (CloseHandler != null) {
                            CloseHandler.sendEmptyMessage(0);
                        }

                        d.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // DialogFragment.onStart shows the dialog inside super.onStart, so by this point the
        // buttons exist and can be changed.
        AlertDialog d = (AlertDialog) getDialog();

        if (VIEW_MODE) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            d.getButton(DialogInterface.BUTTON_NEGATIVE).setText(Util.DIALOG_CLOSE);
        }

        // This runs after the view-mode check, so disabling the close button hides Cancel even
        // when view mode has relabelled it.
        if (!CLOSE_BUTTON) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            d.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row in which an EditText tagged with the field name always holds the value,
     * including for spinner and switch rows, wrapped in a TextInputLayout and followed by a
     * spinner or switch when the type asks for one.
     */
    LinearLayout _createLinearLayout(final String field, String hint, String type, String value) {
        // Null becomes "" so the isEmpty and equals calls below cannot throw.
        if (value == null) value = "";

        LinearLayout linear = new LinearLayout(getActivity());
        LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linear.setLayoutParams(linearLP);

        final EditText editText = new EditText(getActivity());

        editText.setHint(hint);
        editText.setTag(field);
        editText.setText(value);

        if (VIEW_MODE && value.isEmpty()) editText.setText(" ");

        if (VIEW_MODE) {
            // On API 11 and later the text stays selectable for copying; older versions fall back
            // to no input type while still allowing focus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                editText.setTextIsSelectable(true);
            } else {
                editText.setRawInputType(InputType.TYPE_NULL);
                editText.setFocusable(true);
            }
        }

        if (READ_ONLY.contains(field) || READ_ONLY_ALL) {
            editText.setEnabled(false);
        }
        LinearLayout.LayoutParams editTextLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(editTextLP);

        // weight is the text box's share of the row width; a spinner row splits 0.5/0.5, while a
        // switch row gives the text 0.8 and the switch only its wrapped size.
        float weight = 1f;
        if (type.equals("spinner")) {
            weight = .5f;
        } else if (type.equals("switch")) {
            weight = .8f;
        } else if (type.equals("number")) {
            Util.log(type);

            // A signed decimal keypad is used on API 20 and later; older versions get plain text
            // input.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else if (type.equals("multi") || type.equals("multichoice")) {
            Util.log(type);

            // With no input type and no focus, a tap opens the chooser instead of a keyboard; the
            // current text, split by Util.toArray, marks the preselected items, and the checked
            // items are joined back into the text.
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String items = (String) FIELD_ITEMS.get(field);
                    String checkedItems = editText.getText().toString();

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newItems = Util.join(Util.getAlertMultiChoiceCheckedItem(dialog));
                            editText.setText(newItems);
                        }
                    };

                    Util.showAlertMultiChoice(
                            "",
                            Util.toArray(items),
                            Util.toArray(checkedItems),
                            listener
                    );
                }
            });
        } else if (FIELD_ITEMS.containsKey(field)) {
            // Other fields with an item list get their items attached, and the null key listener
            // blocks typing.
            Util.setEditTextItem(editText, (String) FIELD_ITEMS.get(field));
            editText.setKeyListener(null);
        }

        // This check runs after the type branches, so a field handler overrides any input type set
        // above, including a number keypad.
        if (HANDLER.containsKey(field)) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Handler) HANDLER.get(field)).sendEmptyMessage(0);
                }
            });
        }

        TextInputLayout input = new TextInputLayout(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                weight
        ));
        input.addView(editText, editTextLP);
        linear.addView(input);

        if (type.equals("spinner")) {
            Spinner spinner = new Spinner(getActivity());
            LinearLayout.LayoutParams spinnerLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Util.dp2px(48));

            spinnerLP.weight = 1f - weight;
            spinner.setLayoutParams(spinnerLP);
            spinner.setGravity(Gravity.BOTTOM);
            // Each selection is copied into the hidden EditText, which is where the OK handler
            // reads the value from.
            Util.setSpinnerItem(spinner, (String) FIELD_ITEMS.get(field), value, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Util.log("onItemSelected");
                    String selectedItem = Util.getSpinnerValue((Spinner) parent);
                    Util.log(selectedItem);

                    editText.setText(selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if (READ_ONLY.contains(field) || READ_ONLY_ALL) {
                spinner.setEnabled(false);
            }
            linear.addView(spinner);
        } else if (type.equals("switch")) {
            Switch switc = new Switch(getActivity());
            switc.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Only the exact string "1" starts checked; toggling writes "1" or "0" into the
            // disabled EditText.
            if (value.equals("1")) switc.setChecked(true);
            switc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        editText.setText("1");
                    } else {
                        editText.setText("0");
                    }
                }
            });
            editText.setEnabled(false);
            if (READ_ONLY.contains(field) || READ_ONLY_ALL) {
                switc.setEnabled(false);
            }
            linear.addView(switc);
        } else if (type.equals("date")) {
            // Not focusable, so a tap opens the date picker; taps on read-only fields are ignored.
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!READ_ONLY.contains(field) && !READ_ONLY_ALL) {

                        Calendar c = Util.getCalendar(editText.getText().toString());
                        DatePickerDialog ddp = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                // The picker's month is zero-based, like Calendar.MONTH passed as
                                // its initial value, so month index 2 becomes 3, meaning March, in
                                // the yyyy-MM-dd text.
                                String date = Util.getDateFormat(Util.getDate(year, monthOfYear + 1, dayOfMonth), "yyyy-MM-dd");
                                editText.setText(date);
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
                        ddp.show(getFragmentManager(), null);


                    }
                }
            });
        } else if (type.equals("datetime")) {
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!READ_ONLY.contains(field) && !READ_ONLY_ALL) {

                        // The initial time comes from the text as it was before the date was
                        // picked; c is final so the nested time listener can read it.
                        final Calendar c = Util.getCalendar(editText.getText().toString());
                        DatePickerDialog ddp = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {


                            @Override
                            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                String date = Util.getDateFormat(Util.getDate(year, monthOfYear + 1, dayOfMonth), "yyyy-MM-dd");

                                String value = editText.getText().toString();
                                // The date part is written first and the time picker opens
                                // afterwards, so cancelling the time picker keeps the new date
                                // with the old time.
                                value = Util.replaceDate(value, date);
                                editText.setText(value);

                                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                        // Hours and minutes are zero-padded and seconds are always
                                        // zero: 9 and 5 give "09:05:00".
                                        String time = String.format("%02d:%02d:00", hourOfDay, minute);

                                        String value = editText.getText().toString();
                                        value = Util.replaceTime(value, time);
                                        editText.setText(value);
                                    }
                                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false, false);
                                tpd.show(getFragmentManager(), null);
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
                        ddp.show(getFragmentManager(), null);

                    }
                }
            });
        }

        // INVISIBLE rather than GONE keeps the text box's weighted width in the row while its
        // value stays readable by tag.
        if (type.equals("spinner") || type.equals("switch")) {
            editText.setVisibility(View.INVISIBLE);
        }

        return linear;
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog builds the button rows
     * from these lists once.
     */
    protected void addButton1(final String BUTTON_TEXT, final Handler BUTTON_HANDLER) {
        addButton1(BUTTON_TEXT, BUTTON_HANDLER, null);
    }

    /**
     * A null colour leaves the button's default background.
     */
    void addButton1(final String BUTTON_TEXT, final Handler BUTTON_HANDLER, String color) {
        ButtonText1.add(BUTTON_TEXT);
        ButtonHandler1.add(BUTTON_HANDLER);
        if (color != null) ButtonColor.put(BUTTON_TEXT, color);
    }

    protected void addButton2(final String BUTTON_TEXT, final Handler BUTTON_HANDLER) {
        addButton2(BUTTON_TEXT, BUTTON_HANDLER, null);
    }

    void addButton2(final String BUTTON_TEXT, final Handler BUTTON_HANDLER, String color) {
        ButtonText2.add(BUTTON_TEXT);
        ButtonHandler2.add(BUTTON_HANDLER);
        if (color != null) ButtonColor.put(BUTTON_TEXT, color);
    }

    /**
     * Writes nothing in view mode or when TABLE is empty; it inserts only when ID is empty and Row
     * has no "id" key, and otherwise updates, so a new Row that already carries an "id" is updated
     * rather than inserted.
     */
    void saveData() {
        if (!VIEW_MODE) {
            if (!TABLE.isEmpty()) {
                if (ID.isEmpty() && !Row.containsKey("id")) {
                    DB.insertRecord(TABLE, Row);
                } else {
                    DB.updateRecord(TABLE, Row);
                }
            }
        }
    }

    /**
     * The default accepts every input; an override returning false keeps the dialog open and skips
     * saving and the close notification.
     */
    boolean checkData() {
        return true;
    }
}
