/*
 * Robolectric tests of the table list fragment and of three list adapters: each test builds an
 * activity with `activity(...)` from `EditorDialogsTest`, passing the schema and rows as SQL
 * statements, then attaches or shows a fragment and checks rows, buttons and dialogs. Swipe menu
 * items, bottom buttons and item clicks all report to the one Handler `h`, whose messages pile up
 * in `got` in the order they arrive. Adapter checks call `getView` directly on a bare ListView,
 * and filtering is awaited through the main looper.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;

import eclipse.DB;
import eclipse.R;
import eclipse.Util;
import eclipse.adapter.*;

import net.talraren.homeangel.AppTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static org.junit.Assert.*;
import static eclipse.v4.EditorDialogsTest.*;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * The activity built by the running test, kept in a field so the helpers below share it.
     */
    AppCompatActivity a;
    /**
     * Copies are kept because the looper recycles each Message once the callback returns, which
     * would blank out what, obj and the rest.
     */
    List<Message> got = new ArrayList<>();
    Handler h = new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m)));

    /**
     * The table name goes in as given; callers set WHERE_COND, SORT, joins, buttons and handlers
     * before the fragment is attached.
     */
    static TableListFragment list(String table) {
        TableListFragment f = new TableListFragment();
        f.TABLE = table; f.LAYOUT_RES_ID = R.layout.fragment_table_list; f.ITEM_RES_ID = R.layout.listview_item_order;
        return f;
    }

    /**
     * An Integer is looked up as a view id and anything else as a tag; the view found must be a
     * TextView.
     */
    static String text(View v, Object tagOrId) {
        return ((TextView) (tagOrId instanceof Integer ? v.findViewById((Integer) tagOrId) : v.findViewWithTag(tagOrId))).getText().toString();
    }

    @Test
    public void tableList_rowsJoinSwipeMenuButtonsAndClicks() {
        // status=1 keeps jobs 10, 11 and 13, and the inner join drops 13 because user 9 is absent,
        // so two rows remain; id DESC puts 11 (meal, Ben) first and 10 (bath, Ann) second.
        a = activity("CREATE TABLE job(id INT, id_name TEXT, user_id INT, status INT)",
                "CREATE TABLE usr(id INT, user_name TEXT)", "INSERT INTO usr VALUES(1,'Ann'),(2,'Ben')",
                "INSERT INTO job VALUES(10,'bath',1,1),(11,'meal',2,1),(12,'walk',1,0),(13,'nap',9,1)");
        TableListFragment f = list("job");
        f.WHERE_COND = "status=1"; f.SORT = "job.id DESC";
        f.addJoin("INNER JOIN", "usr", "usr.id=job.user_id");
        // The second swipe item and the second button have no handler, so tapping them must add
        // nothing to `got`.
        f.addSwipeMenu("編輯", h); f.addSwipeMenu("刪除", null);
        f.addButton("新增", h); f.addButton("重整", null);
        f.OnItemClickHandler = h;
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        ListView lv = f.listView;
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("meal", text(row(lv, 0), "id_name"));
        assertEquals("Ann", text(row(lv, 1), "user_name"));
        // Row 1 is job 10, and the joined table's id comes back under the key usr_id with the
        // value 1.
        assertEquals("1", ((Hashtable) f.Rows.get(1)).get("usr_id"));

        // Only the 編輯 tap posts a message: its what is 1 and its obj is the tapped row's
        // Hashtable, so id is 10.
        tap(row(lv, 1), "刪除");
        tap(row(lv, 1), "編輯");
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).what);
        assertEquals("10", ((Hashtable) got.get(0).obj).get("id"));

        // Buttons are tagged btn1, btn2 and so on in the order they were added; with two buttons
        // added, btn3 stays GONE.
        View b1 = f.layout.findViewWithTag("btn1"), b2 = f.layout.findViewWithTag("btn2");
        assertEquals("新增", text(b1, "btn1"));
        assertEquals(View.GONE, f.layout.findViewWithTag("btn3").getVisibility());
        b2.performClick();
        // b2 has no handler, so only b1's click posts a message, with what 0; idle() delivers it.
        b1.performClick();
        idle();
        assertEquals(2, got.size());
        assertEquals(0, got.get(1).what);

        // An item click hands over the row at that position, here job 11, as the message obj.
        lv.performItemClick(row(lv, 0), 0, lv.getItemIdAtPosition(0));
        idle();
        assertEquals("11", ((Hashtable) got.get(2).obj).get("id"));

        // Job 14 (user 2, status 1) only shows up after refresh(); with id DESC it becomes row 0,
        // so the user name is Ben.
        DB.exec("INSERT INTO job VALUES(14,'read',2,1)");
        f.refresh();
        idle();
        assertEquals(3, f.listView.getAdapter().getCount());
        assertEquals("Ben", text(row(f.listView, 0), "user_name"));
    }

    @Test
    public void tableList_embeddedChainedJoinsSixButtonsViewMadeAgain() {
        // One job links to usr 1 through user_id, and usr 1 links to area 5 through zone, so both
        // joins are needed to reach area_name.
        a = activity("CREATE TABLE job(id INT, user_id INT)", "CREATE TABLE usr(id INT, zone INT)", "CREATE TABLE area(id INT, area_name TEXT)",
                "INSERT INTO job VALUES(1,1)", "INSERT INTO usr VALUES(1,5)", "INSERT INTO area VALUES(5,'北區')");
        TableListFragment f = list("job");
        f.SORT = "job.id";
        f.addJoin("INNER JOIN", "usr", "usr.id=job.user_id");
        // This join's condition names the table joined on the line above, so the joins must be
        // applied in the order they were added.
        f.addJoin("LEFT JOIN", "area", "area.id=usr.zone");
        for (int i = 1; i <= 6; i++) f.addButton("b" + i, null);
        f.CLOSE_BUTTON = false;
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Detaching and attaching destroys and rebuilds the fragment's view, and the asserts check
        // that rows and all six buttons come back.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        idle();
        assertEquals("北區", ((Hashtable) f.Rows.get(0)).get("area_name"));
        View b5 = f.layout.findViewWithTag("btn5");
        assertEquals("b5", text(b5, "btn5"));
        assertEquals(View.VISIBLE, b5.getVisibility());
    }

    @Test
    public void tableList_asDialogOnSqlWordTable() {
        // The table is named after an SQL keyword, so it is bracket-quoted here, while the
        // fragment below is given the bare name.
        a = activity("CREATE TABLE [order](id INT, id_name TEXT, status_name TEXT)", "INSERT INTO [order] VALUES(1,'A','new'),(2,'B','done')");
        TableListFragment f = list("order");
        f.TITLE = "訂單"; f.CLOSE_BUTTON = false;
        // Shown as a dialog, the fragment puts its close action on the AlertDialog's NO button,
        // and CLOSE_BUTTON false hides that button.
        f.show(a.getSupportFragmentManager(), null);
        idle();
        AlertDialog d = (AlertDialog) f.getDialog();
        assertEquals(View.GONE, d.getButton(NO).getVisibility());
        // No SORT is set, so row 1 is the second row inserted, whose status_name is done.
        assertEquals("done", text(row(f.listView, 1), "status_name"));

        // A fresh fragment keeps the default CLOSE_BUTTON, so NO shows Util.DIALOG_CLOSE; id>5
        // matches nothing, which leaves an empty adapter.
        f = list("order");
        f.WHERE_COND = "id>5";
        f.show(a.getSupportFragmentManager(), null);
        idle();
        assertEquals(Util.DIALOG_CLOSE, ((AlertDialog) f.getDialog()).getButton(NO).getText().toString());
        assertEquals(0, f.listView.getAdapter().getCount());
    }

    static Hashtable<String, String> rec(String name, String memo) {
        Hashtable<String, String> r = new Hashtable<>();
        r.put("name", name); r.put("memo", memo);
        return r;
    }

    /**
     * n starts at -1 so waitFor can tell when the completion listener has run with a count of 0 or
     * more. Filtering happens off the main thread and publishes on the main looper, which waitFor
     * keeps idling. The return value is the adapter's count afterwards.
     */
    static int filter(eclipse.adapter.SimpleAdapter ad, String key) throws Exception {
        int[] n = {-1};
        ad.getFilter().filter(key, count -> n[0] = count);
        AppTests.waitFor(() -> n[0] >= 0);
        return ad.getCount();
    }

    /**
     * The two TextViews in simple_list_item_2.
     */
    static final int[] TO = {android.R.id.text1, android.R.id.text2};

    @Test
    public void simpleAdapter_filtersByKeywordAndRestores() throws Exception {
        a = activity();
        // Case is ignored and both fields are searched: Red matches Apple (red) and Cherry (RED),
        // giving 2; cher gives 1, NANA matches banana, and an empty or null key brings back all 3.
        ArrayList<Hashtable<String, String>> data = new ArrayList<>(List.of(rec("Apple", "red"), rec("banana", "Yellow"), rec("Cherry", "RED")));
        eclipse.adapter.SimpleAdapter ad = new eclipse.adapter.SimpleAdapter(a, data, android.R.layout.simple_list_item_2, new String[]{"name", "memo"}, TO);
        ListView lv = new ListView(a);
        assertEquals("Yellow", text(ad.getView(1, null, lv), TO[1]));
        assertEquals(2, filter(ad, "Red"));
        assertEquals("Cherry", text(ad.getView(1, null, lv), TO[0]));
        assertEquals(1, filter(ad, "cher"));
        assertEquals(3, filter(ad, ""));
        assertEquals(1, filter(ad, "NANA"));
        assertEquals(0, filter(ad, "grape"));
        assertEquals(3, filter(ad, null));
    }

    @Test
    public void customAdapters_bindByIdAndStripeRows() {
        a = activity();
        ArrayList data = new ArrayList(List.of(rec("Apple", "red"), rec("Kiwi", "green")));
        // The keys are mapped in reverse (memo to text2, name to text1); the key none is missing
        // from every row and is bound to an icon id the layout does not have, yet the row still
        // binds.
        CustomArrayAdapter ca = new CustomArrayAdapter(a, data, android.R.layout.simple_list_item_2,
                new String[]{"memo", "name", "none"}, new int[]{TO[1], TO[0], android.R.id.icon});
        ListView lv = new ListView(a);
        View v = ca.getView(1, null, lv);
        assertEquals("Kiwi|green", text(v, TO[0]) + "|" + text(v, TO[1]));

        CustomSimpleAdapter cs = new CustomSimpleAdapter(a, data, android.R.layout.simple_list_item_2, new String[]{"name"}, new int[]{TO[0]});
        // With ALTERNATE_COLOR, position 0 gets COLORS[0] and position 1 gets COLORS[1] as a
        // ColorDrawable background.
        cs.ALTERNATE_COLOR = true;
        View r0 = cs.getView(0, null, lv), r1 = cs.getView(1, null, lv);
        assertEquals("Kiwi", text(r1, TO[0]));
        assertEquals(cs.COLORS[0], ((ColorDrawable) r0.getBackground()).getColor());
        assertEquals(cs.COLORS[1], ((ColorDrawable) r1.getBackground()).getColor());
    }
}
