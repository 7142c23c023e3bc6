/*
 * Drives the table editor dialogs against tables created through DB. Each test builds a fresh
 * activity, runs its CREATE and INSERT statements, calls DB.parseSchema and shows one dialog
 * fragment. It then works the widgets through Robolectric and reads the table back as a joined
 * string. Every dialog reports its closing to CloseHandler. The shared Handler h appends each
 * message's obj, or its what when obj is null, to got, so List.of(0) means a single close with
 * what 0. Helpers find widgets by class, tag or text, press dialog buttons and drain the main
 * looper after each step, so posted pickers and transactions have run before the next assertion.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.*;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.woxthebox.draglistview.DragItemAdapter;

import eclipse.DB;
import eclipse.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorDialogsTest {
    static final int OK = BUTTON_POSITIVE, NO = BUTTON_NEGATIVE;
    AppCompatActivity a;
    List<Object> got = new ArrayList<>();
    /**
     * Runs on the main looper, so messages reach got only once the looper is idled.
     */
    Handler h = new Handler(Looper.getMainLooper(), m -> got.add(m.obj != null ? m.obj : m.what));

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void host(String... sql) { a = activity(sql); }

    /**
     * parseSchema runs after the SQL, so the dialogs see the freshly created tables.
     */
    static AppCompatActivity activity(String... sql) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Util.init(a);
        DB.init(a);
        for (String s : sql) DB.exec(s);
        DB.parseSchema();
        return a;
    }

    /**
     * Shows the fragment without a tag and returns its AlertDialog once the looper has drained.
     */
    AlertDialog show(DialogFragment f) { f.show(a.getSupportFragmentManager(), null); idle(); return dlg(f); }

    static AlertDialog dlg(DialogFragment f) { return (AlertDialog) f.getDialog(); }
    static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }

    static String one(String sql) { return DB.getOne(sql); }
    static String col(String sql) { return Util.join(DB.getCol(sql)); }

    /**
     * Joins the given columns with '|' in SQL; for example, "name,age" becomes name||'|'||age.
     */
    static String person(String cols) { return one("SELECT " + cols.replace(",", "||'|'||") + " FROM person"); }

    /**
     * Depth-first search, root included, that returns the first view of the class or null.
     */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = find(((ViewGroup) v).getChildAt(i), c);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * ListView keeps children only for visible rows, so the adapter position is shifted by the
     * first visible one.
     */
    static View row(ListView lv, int i) { return lv.getChildAt(i - lv.getFirstVisiblePosition()); }

    /**
     * Each field view carries its column name as its tag.
     */
    static EditText field(ViewGroup root, String name) { return (EditText) root.findViewWithTag(name); }

    <T extends DialogFragment> T picker(Class<T> c) {
        // Pickers open through a posted transaction, so the looper is drained first; only a
        // fragment whose dialog is showing counts, otherwise the result is null.
        idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && c.cast(f).getDialog() != null && c.cast(f).getDialog().isShowing()) return c.cast(f);
        return null;
    }

    void pickDate(int y, int m, int day) {
        DatePickerDialog p = picker(DatePickerDialog.class);
        // The month is zero-based, as in DatePicker, so (2020, 1, 29) means 29 February.
        find(p.getDialog().getWindow().getDecorView(), DatePicker.class).updateDate(y, m, day);
        press(dlg(p), OK);
    }

    /**
     * Opens the multi-choice list for the tags field and ticks the given positions, leaving the OK
     * press to the caller.
     */
    static AlertDialog multi(ViewGroup v, int... items) {
        field(v, "tags").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i : items) shadowOf(d).clickOnItem(i);
        return d;
    }

    @Test
    public void checkEditor_writesCheckFieldAndDeletesClickedRows() {
        // Sorted by name, the group 1 rows list as blue, green, red, putting blue at position 0
        // and red at position 2.
        host("CREATE TABLE tag(id INT, name TEXT, sel INT, grp INT)",
                "INSERT INTO tag VALUES(1,'red',1,1),(2,'green',0,1),(3,'blue',0,1),(4,'gray',1,2)");
        CheckEditorDialog c = new CheckEditorDialog();
        c.TABLE = "tag"; c.FIELD_CHECK = "sel"; c.WHERE_COND = "grp=1"; c.FIELD_SORT = "name"; c.CloseHandler = h;
        AlertDialog d = show(c);
        CheckBox blue = find(row(c.listView, 0), CheckBox.class), red = find(row(c.listView, 2), CheckBox.class);
        assertTrue(!blue.isChecked() && red.isChecked());
        blue.performClick();
        red.performClick();
        // OK writes the toggled sel values for group 1 only, while gray in group 2 keeps 1.
        press(d, OK);
        assertEquals("0,0,1,1", col("SELECT sel FROM tag ORDER BY id"));
        assertEquals(List.of(0), got);

        // With no WHERE_COND all four rows are listed. Row 1 ends checked after starting
        // unchecked. Row 2 is toggled twice and returns to its start. Ids 3 and 4 keep sel 1. Only
        // id 2 is deleted.
        c = new CheckEditorDialog();
        c.TABLE = "tag"; c.DELETE_CHECKED = true;
        d = show(c);
        find(row(c.listView, 1), CheckBox.class).performClick();
        CheckBox cb = find(row(c.listView, 2), CheckBox.class);
        cb.performClick();
        cb.performClick();
        press(d, OK);
        assertEquals("1:0,3:1,4:1", col("SELECT id||':'||sel FROM tag ORDER BY id"));
    }

    /**
     * Every column is TEXT, so the switch and date values are stored as strings.
     */
    static final String PERSON = "CREATE TABLE person(id INTEGER PRIMARY KEY, name TEXT, age TEXT, tags TEXT, kind TEXT, active TEXT, birthday TEXT, meet_at TEXT)";
    static final String ALL = "name,age,tags,kind,active,birthday,meet_at";

    /**
     * FIELDS, HINTS and TYPES are parallel lists, so the i-th type (for example "multi" for tags)
     * picks the editor for the i-th field; FIELD_ITEMS supplies the choices for the multi and
     * spinner fields.
     */
    MultiValueEditorDialog person() {
        MultiValueEditorDialog m = new MultiValueEditorDialog();
        m.TABLE = "person";
        m.FIELDS.addAll(Util.toArrayList(ALL));
        m.HINTS.addAll(m.FIELDS);
        m.TYPES.addAll(Util.toArrayList("edit,number,multi,spinner,switch,date,datetime"));
        m.FIELD_ITEMS.put("tags", "red,green,blue");
        m.FIELD_ITEMS.put("kind", "A,B,C");
        m.CloseHandler = h;
        return m;
    }

    @Test
    public void multiValueEditor_insertsEveryFieldType() {
        host(PERSON);
        MultiValueEditorDialog m = person();
        AlertDialog d = show(m);
        ViewGroup v = m.dialogLayout;
        field(v, "name").setText("Amy");
        assertTrue((field(v, "age").getInputType() & android.text.InputType.TYPE_CLASS_NUMBER) != 0);
        field(v, "age").setText("42");
        // Ticking items 0 and 2 stores "red,blue".
        press(multi(v, 0, 2), OK);
        // Spinner position 2 is "C".
        find(v, Spinner.class).setSelection(2);
        idle();
        find(v, Switch.class).performClick();
        field(v, "birthday").performClick();
        pickDate(2020, 1, 29);
        field(v, "meet_at").performClick();
        // The datetime field opens a date picker and then a time picker, so 5 January plus 21:05
        // is stored as "2024-01-05 21:05:00".
        pickDate(2024, 0, 5);
        TimePickerDialog tp = picker(TimePickerDialog.class);
        TimePicker t = find(tp.getDialog().getWindow().getDecorView(), TimePicker.class);
        t.setHour(21); t.setMinute(5);
        press(dlg(tp), OK);
        press(d, OK);
        assertEquals("Amy|42|red,blue|C|1|2020-02-29|2024-01-05 21:05:00", person(ALL));
        assertEquals(List.of(0), got);
        assertFalse(d.isShowing());
    }

    @Test
    public void multiValueEditor_updatesLoadedRowAndKeepsReadOnlyFields() {
        host(PERSON, "INSERT INTO person VALUES(7,'Bob','30','green','B','1','1990-05-06','2024-03-04 10:20:00')");
        MultiValueEditorDialog m = person();
        // Setting ID loads row 7, and OK then updates that row instead of inserting a new one.
        m.ID = "7";
        m.READ_ONLY.add("birthday");
        AlertDialog d = show(m);
        ViewGroup v = m.dialogLayout;
        assertEquals("Bob", field(v, "name").getText().toString());
        assertEquals("B", find(v, Spinner.class).getSelectedItem());
        // A read-only field is disabled, and clicking it opens no picker.
        assertFalse(field(v, "birthday").isEnabled());
        field(v, "birthday").performClick();
        assertNull(picker(DatePickerDialog.class));
        // The list opens with green (item 1) pre-checked from the stored value, and ticking red
        // gives "red,green" in item order.
        AlertDialog md = multi(v);
        assertTrue(md.getListView().isItemChecked(1));
        shadowOf(md).clickOnItem(0);
        press(md, OK);
        field(v, "meet_at").performClick();
        pickDate(2024, 11, 31);
        // Cancelling the time picker keeps the new date together with the old time, giving
        // 2024-12-31 10:20:00.
        press(dlg(picker(TimePickerDialog.class)), NO);
        field(v, "name").setText("Bobby");
        Switch sw = find(v, Switch.class);
        assertTrue(sw.isChecked());
        sw.performClick();
        press(d, OK);
        // The row count stays at 1, confirming an update.
        assertEquals("1", one("SELECT count(*) FROM person"));
        assertEquals("7|Bobby|30|red,green|B|0|1990-05-06|2024-12-31 10:20:00", person("id," + ALL));
    }

    /**
     * Rejects an empty name, in which case OK keeps the dialog open and sends no close message.
     */
    public static class Strict extends MultiValueEditorDialog {
        boolean checkData() { return !Row.get("name").equals(""); }
    }

    @Test
    public void multiValueEditor_viewModeReadOnlyAllChecksAndButtons() {
        host(PERSON, "INSERT INTO person VALUES(7,'Bob','','green','B','1','1990-05-06','')");
        MultiValueEditorDialog m = person();
        // View mode hides OK, relabels the negative button to Util.DIALOG_CLOSE, shows an empty
        // value as a single space, has no Switch and opens no pickers.
        m.ID = "7"; m.VIEW_MODE = true;
        AlertDialog d = show(m);
        assertEquals(View.GONE, d.getButton(OK).getVisibility());
        assertEquals(Util.DIALOG_CLOSE, d.getButton(NO).getText().toString());
        assertEquals(" ", field(m.dialogLayout, "age").getText().toString());
        assertNull(find(m.dialogLayout, Switch.class));
        field(m.dialogLayout, "birthday").performClick();
        assertNull(picker(DatePickerDialog.class));
        press(d, NO);

        m = person();
        // READ_ONLY_ALL disables every widget, so the name typed below is never saved.
        m.ID = "7"; m.READ_ONLY_ALL = true;
        // The first extra button posts its label through h, while the second has no handler, so
        // got holds only that label followed by the close 0.
        m.addButton1("列印", h);
        m.addButton2("備註", null);
        d = show(m);
        assertFalse(find(m.dialogLayout, Switch.class).isEnabled());
        field(m.dialogLayout, "name").setText("X");
        tap(m.dialogLayout, "列印");
        tap(m.dialogLayout, "備註");
        press(d, OK);
        assertEquals("Bob", person("name"));
        assertEquals(List.of("列印", 0), got);
        assertFalse(d.isShowing());

        got.clear();
        m = new Strict();
        // Without an ID the dialog inserts, so Cat is added as a second row after Bob.
        m.TABLE = "person"; m.FIELDS.add("name"); m.HINTS.add("name"); m.TYPES.add("edit"); m.CloseHandler = h;
        d = show(m);
        press(d, OK);
        assertTrue(d.isShowing() && got.isEmpty());
        field(m.dialogLayout, "name").setText("Cat");
        press(d, OK);
        assertEquals("Bob,Cat", col("SELECT name FROM person ORDER BY id"));
        assertEquals(List.of(0), got);
    }

    @Test
    public void sortEditor_dragThenOkWritesPositions() {
        host("CREATE TABLE step(id INT, name TEXT, sort INT, grp INT)",
                "INSERT INTO step VALUES(1,'wash',2,1),(2,'cut',1,1),(3,'cook',3,1),(4,'eat',9,2)");
        // Rows load in sort order, so cut (id 2) comes first.
        SortEditorDialog s = new SortEditorDialog();
        s.TABLE = "step"; s.WHERE_COND = "grp=1"; s.CloseHandler = h;
        AlertDialog d = show(s);
        DragItemAdapter ad = s.listView.getAdapter();
        assertEquals(2L, ad.getUniqueItemId(0));
        // Moving item 2 (cook) to the top gives cook, cut, wash; OK renumbers sort from 1 within
        // the group, and eat keeps 9.
        ad.changeItemPosition(2, 0);
        press(d, OK);
        assertEquals("3,2,1,4", col("SELECT id FROM step ORDER BY sort"));
        assertEquals("1,2,3,9", col("SELECT sort FROM step ORDER BY sort"));
        assertEquals(List.of(0), got);
    }

    @Test
    public void switchEditor_togglesAndOkWrites() {
        host("CREATE TABLE opt(id INT, name TEXT, on_off INT)",
                "INSERT INTO opt VALUES(1,'sms',1),(2,'mail',0),(3,'push',0),(4,'a',1),(5,'b',1),(6,'c',1),(7,'d',1),(8,'e',1),(9,'f',1)");
        SwitchEditorDialog s = new SwitchEditorDialog();
        s.TABLE = "opt"; s.FIELD_SWITCH = "on_off"; s.CloseHandler = h;
        AlertDialog d = show(s);
        // Nine rows let the list scroll, and scrolling away and back may rebind row views; the
        // toggles made before the scroll must still be written on OK.
        Switch sms = find(row(s.listView, 0), Switch.class), mail = find(row(s.listView, 1), Switch.class);
        assertTrue(sms.isChecked() && !mail.isChecked());
        sms.performClick();
        mail.performClick();
        s.listView.scrollListBy(400);
        idle();
        s.listView.scrollListBy(-400);
        idle();
        press(d, OK);
        assertEquals("0,1,0,1,1,1,1,1,1", col("SELECT on_off FROM opt ORDER BY id"));
        assertEquals(List.of(0), got);
    }

    /**
     * Finds the text box of the latest input dialog by its "Util.input" tag, fills it and
     * confirms.
     */
    static void input(String text) {
        AlertDialog in = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) in.getWindow().getDecorView().findViewWithTag("Util.input")).setText(text);
        press(in, OK);
    }

    static void add(ValueEditorDialog v, String name) { v.btnAdd.performClick(); input(name); }

    /**
     * Clicks the action in that row whose text matches the title.
     */
    static void swipe(ValueEditorDialog v, int pos, String title) { tap(row(v.listView, pos), title); }

    /**
     * FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, and the first match found is
     * clicked.
     */
    static void tap(View in, String title) {
        ArrayList<View> out = new ArrayList<>();
        in.findViewsWithText(out, title, View.FIND_VIEWS_WITH_TEXT);
        out.get(0).performClick();
        idle();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void valueEditor_inMemoryAddEditDelete() {
        host();
        // Without TABLE the dialog edits Items in memory, and empty or duplicate entries are
        // refused with a toast and leave the list unchanged.
        ValueEditorDialog v = new ValueEditorDialog();
        v.Items.add("tea");
        v.CloseHandler = h;
        AlertDialog d = show(v);
        add(v, "coffee");
        assertEquals("項目新增完成", toast());
        add(v, "");
        assertEquals("項目不能空白", toast());
        add(v, "tea");
        assertEquals("新增失敗，已存在該項目", toast());
        assertEquals(List.of("tea", "coffee"), v.Items);
        // Editing row 0 replaces tea, and deleting row 1 removes coffee, leaving one entry in both
        // Items and the adapter.
        swipe(v, 0, "編輯"); input("milk tea");
        swipe(v, 1, "刪除");
        assertEquals(List.of("milk tea"), v.Items);
        assertEquals(1, v.listView.getAdapter().getCount());
        // Closing with the negative button still reports 0.
        press(d, NO);
        assertEquals(List.of(0), got);
    }

    @Test
    public void valueEditor_onTableAddEditDelete() {
        host("CREATE TABLE unit(id INTEGER PRIMARY KEY, name TEXT, kind TEXT)", "INSERT INTO unit VALUES(1,'kg','w'),(2,'cm','l')");
        ValueEditorDialog v = new ValueEditorDialog();
        // Only kind 'w' rows are listed, and InsertRow supplies kind for new rows.
        v.TABLE = "unit"; v.WHERE_COND = "kind='w'"; v.FIELD_SORT = "name";
        v.InsertRow.put("kind", "w");
        show(v);
        assertEquals(1, v.listView.getAdapter().getCount());
        // The apostrophe name is inserted intact as id 3; the repeat attempt is refused as a
        // duplicate, and the empty entry inserts nothing.
        add(v, "O'z");
        add(v, "O'z");
        assertEquals("新增失敗，已存在該項目", toast());
        add(v, "");
        assertEquals("1:kg:w,2:cm:l,3:O'z:w", col("SELECT id||':'||name||':'||kind FROM unit ORDER BY id"));
        // In name order uppercase O'z sorts before kg, so row 0 (O'z) becomes g; the list then
        // reads g, kg, and deleting row 1 removes kg (id 1).
        swipe(v, 0, "編輯"); input("g");
        swipe(v, 1, "刪除");
        assertEquals("2:cm,3:g", col("SELECT id||':'||name FROM unit ORDER BY id"));
    }
}
