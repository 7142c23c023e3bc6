/*
 * Tests the order screens: OrderListFragment, OrderViewFragment, OrderSubListFragment and a
 * TableListFragment. Each runs for a caregiver newly created on the server. Rows go straight into
 * the local DB through row and order. mark sets every last_sync to MARK, so a finished sync shows
 * up as a changed value. login sets the shared statics a and cg that the helpers read, so each
 * test calls it first.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.*;
import eclipse.DB;
import eclipse.Util;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import java.time.Duration;
import java.util.*;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static net.talraren.homeangel.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
	/**
	 * MARK is older than any real sync, so a lastSync that differs from MARK means a sync has
	 * finished.
	 */
	static final String MARK = "2001-01-01 00:00:00";
	static AdvancedActivity a;
	static int cg;

	/** Starts the app as a new caregiver of the stand-in, so that no other test's synced orders show. */
	static void login() throws Exception {
		// The row has no id, so the server assigns one, which is parsed into cg.
		cg = Integer.parseInt(LoginSyncTest.serverRow(ServerStandIn.start(), "user", new JSONObject().put("name", "照服員").put("role", "cg").put("role2", "cg").put("access", "1").put("vendor", "").put("photo", "")));
		a = start(String.valueOf(cg));
		// Advances the main looper five seconds so delayed work posted during start runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Waits until the user table has a real sync time (a year starting "20") and the role is
		// cg.
		waitFor(() -> lastSync().startsWith("20") && "cg".equals(App.UserRole));
	}

	static String lastSync() {
		String s = DB.getOne("SELECT last_sync FROM sync WHERE table_name='user'");
		// null or a 1970 value counts as never synced and gives "".
		return s == null || s.startsWith("1970") ? "" : s;
	}

	/**
	 * Updates every table's row in sync, not only user.
	 */
	static void mark() { DB.exec("UPDATE sync SET last_sync='" + MARK + "'"); }

	static String day(int add) { return Util.getDateFormat(Util.addDate(new Date(), Calendar.DATE, add), "yyyy-MM-dd"); }

	static void row(String table, Object... kv) {
		Hashtable h = new Hashtable();
		// Arguments are key/value pairs with values turned into strings; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) h.put(kv[i], String.valueOf(kv[i + 1]));
		assertTrue(DB.insertRecord(table, h) > 0);
	}

	/**
	 * Inserts an order plus an order_sub and a schedule row with the same id. The times run 09:00
	 * to 12:00 (the schedule 09:00 to 10:00), and user 2 is the client.
	 */
	static void order(int id, int status, int cg, String d) {
		row("order", "id", id, "date", d, "date_start", d + " 09:00:00", "date_end", d + " 12:00:00", "user_id", 2, "user_name", "陳大華", "patient_name", "陳老先生",
				"cg_id", cg, "cg_name", "王小明", "service_item", "陪伴", "service_addr", "台北市" + id, "amount", 1500, "status", status);
		row("order_sub", "id", id, "order_id", id, "cg_id", cg, "date", d, "date_start", d + " 09:00:00", "date_end", d + " 12:00:00");
		row("schedule", "id", id, "user_id", cg, "order_id", id, "date_start", d + " 09:00:00", "date_end", d + " 10:00:00");
	}

	/** The stand-in's row of the app store as "field/field/", or "" when it has none. */
	static String onServer(String table, Object id, String... fields) throws Exception {
		String s = "";
		// Joins the given fields of every matching server row with "/"; no row gives "".
		for (JSONObject r : DrawerItemsTest.serverRows(table, "id", id)) for (String f : fields) s += r.getString(f) + "/";
		return s;
	}

	static <T extends Fragment> T find(FragmentManager fm, Class<T> c) {
		// Returns the first added fragment of the class, or null when none is added.
		for (Fragment f : fm.getFragments()) if (c.isInstance(f) && f.isAdded()) return c.cast(f);
		return null;
	}

	static List<String> cells(ListView lv, String... tags) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for each row.
			View v = lv.getAdapter().getView(i, null, lv);
			String s = "";
			for (String t : tags) s += ((TextView) v.findViewWithTag(t)).getText() + "/";
			out.add(s);
		}
		return out;
	}

	static List<TextView> views(View v, Class<?> c) {
		List<TextView> out = new ArrayList<>();
		// Only shown views are kept, so hidden buttons drop out; the order is depth-first.
		if (c.isInstance(v) && v.isShown()) out.add((TextView) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return out;
	}

	static List<String> texts(DialogFragment f, Class<?> c) {
		List<String> out = new ArrayList<>();
		for (TextView t : views(f.getDialog().getWindow().getDecorView(), c)) out.add(t.getText().toString());
		return out;
	}

	static void click(DialogFragment f, String text) {
		for (TextView b : views(f.getDialog().getWindow().getDecorView(), Button.class)) if (text.equals(b.getText().toString())) b.performClick();
		idle();
	}

	static OrderListFragment list() {
		OrderListFragment f = new OrderListFragment();
		f.show(a.getSupportFragmentManager(), "orders");
		idle();
		return f;
	}

	static OrderViewFragment open(OrderListFragment f, int pos) {
		f.listView.performItemClick(null, pos, pos);
		idle();
		return find(f.getChildFragmentManager(), OrderViewFragment.class);
	}

	static String confirm() {
		AlertDialog c = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the latest alert's positive button and returns the message that alert showed.
		c.getButton(BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(c).getMessage().toString();
	}

	@Test
	public void listShowsCaregiverOrdersAndUpdateButtonSyncsAndRefreshes() throws Exception {
		login();
		String d = day(0), t = day(1);
		// Order 9104 (status -5) and 9105 (caregiver 7) must not be listed. The rest run by id
		// descending, and status 9 shows an empty status name.
		order(9101, 3, cg, d); order(9102, 1, cg, d); order(9103, 6, cg, d); order(9104, -5, cg, d); order(9105, 3, 7, d); order(9106, 9, cg, d);
		// An end on the next day shows both dates: "d 09:00-t 08:30".
		DB.exec("UPDATE [order] SET date_end='" + t + " 08:30:00' WHERE id=9106");
		OrderListFragment f = list();
		assertEquals(asList("訂單編號：9106//", "訂單編號：9103/已完成/", "訂單編號：9102/已確認/", "訂單編號：9101/待服務/"), cells(f.listView, "id_name", "status_name"));
		assertEquals(asList("客戶：陳大華/個案：陳老先生/" + d + " 09:00-" + t + " 08:30/", "客戶：陳大華/個案：陳老先生/" + d + " 09:00-12:00/"),
				cells(f.listView, "user_name", "patient_name", "start_end").subList(0, 2));
		// Order 9107 exists only on the server, with status 0, and "立即更新資料" must pull it in as
		// "待確認".
		LoginSyncTest.serverRow(server, "order", new JSONObject().put("id", 9107).put("date_start", d + " 09:00:00").put("date_end", d + " 12:00:00").put("cg_id", cg).put("status", 0));
		LoginSyncTest.serverRow(server, "order_sub", new JSONObject().put("id", 9107).put("order_id", 9107).put("cg_id", cg).put("date", d));
		mark();
		click(f, "立即更新資料");
		waitFor(() -> f.listView.getAdapter().getCount() == 5);
		assertEquals("訂單編號：9107/待確認/", cells(f.listView, "id_name", "status_name").get(0));
		assertNotEquals(MARK, lastSync());
		assertEquals("9107", DB.getOne("SELECT order_id FROM order_sub WHERE id=9107"));
	}

	@Test
	public void rowOpensReadOnlyOrderViewWithButtonsByStatus() throws Exception {
		login();
		String d = day(0);
		// Orders 9210 to 9216 without 9214. Sorted descending the list is 9216, 9215, 9213, so
		// position 2 opens 9213 (status 3).
		for (int s : new int[]{0, 1, 2, 3, 5, 6}) order(9210 + s, s, cg, d);
		OrderViewFragment v = open(list(), 2);
		assertEquals(asList("9213", d, d + " 09:00:00", d + " 12:00:00", "陳大華", "陳老先生", "陪伴", "台北市9213", "1500"), texts(v, EditText.class));
		// The hidden positive button leaves the view read-only.
		assertEquals(View.GONE, ((AlertDialog) v.getDialog()).getButton(BUTTON_POSITIVE).getVisibility());
		assertEquals(asList("服務時段", "簽到", "服務未遇"), texts(v, Button.class));
		v.dismiss();
		// Each status paired with the buttons its view must show, opened directly by id rather
		// than from the list.
		int[] st = {5, 6, 2, 1, 0};
		String[] want = {"[服務時段, 簽退]", "[服務時段]", "[服務時段, 取消訂單, 簽到, 服務未遇]", "[服務時段, 取消訂單]", "[服務時段]"};
		for (int i = 0; i < st.length; i++) {
			App.showOrderView(a, String.valueOf(9210 + st[i]));
			idle();
			OrderViewFragment o = find(a.getSupportFragmentManager(), OrderViewFragment.class);
			assertEquals(want[i], texts(o, Button.class).toString());
			// Cancelling the dialog must also remove the fragment.
			o.getDialog().cancel();
			idle();
			assertFalse(o.isAdded());
		}
	}

	@Test
	public void tableListJoinsInTheirOrderAndARecreatedViewShowsItsButtons() throws Exception {
		login();
		order(9501, 3, cg, day(0));
		TableListFragment f = new TableListFragment();
		f.TABLE = "order_sub";
		f.WHERE_COND = "order_sub.id=9501";
		f.SORT = "order_sub.id";
		f.LAYOUT_RES_ID = R.layout.fragment_table_list;
		f.ITEM_RES_ID = R.layout.listview_item_order_sub;
		// Joins order_sub to schedule by order_id, then to user, so the row carries the
		// caregiver's name "照服員".
		f.addJoin("LEFT JOIN", "schedule", "schedule.order_id=order_sub.order_id");
		f.addJoin("LEFT JOIN", "user", "user.id=schedule.user_id");
		f.addButton("甲", null);
		FragmentManager fm = a.getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, f).commit();
		idle();
		assertEquals("照服員", ((Hashtable) f.Rows.get(0)).get("name"));
		// Replacing and popping back recreates f's view, which must still show the added button.
		fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
		idle();
		fm.popBackStack();
		idle();
		Button b = f.getView().findViewById(R.id.btn1);
		assertEquals(View.VISIBLE + "甲", b.getVisibility() + b.getText().toString());
	}

	@Test
	public void serviceSlotsListShowsSignTimesEachTimeItOpens() throws Exception {
		login();
		String d = day(0), y = day(-1);
		// A past order with a sign row and a second slot today; the loop opens the slot list
		// twice, so both sign times must show on every opening.
		order(9301, 6, cg, y);
		row("order_sub", "id", 9302, "order_id", 9301, "cg_id", cg, "date", d, "date_start", d + " 09:00:00", "date_end", d + " 11:00:00");
		row("sign", "id", 9303, "user_id", cg, "order_id", 9301, "order_sub_id", 9301, "date", y, "signin_date", y + " 09:01:00", "signout_date", y + " 12:02:00", "status", 2);
		OrderViewFragment v = open(list(), 0);
		for (int i = 0; i < 2; i++) {
			click(v, "服務時段");
			OrderSubListFragment s = find(v.getChildFragmentManager(), OrderSubListFragment.class);
			assertEquals(asList(y + " 09:00-12:00/簽到：" + y + " 09:01:00/簽退：" + y + " 12:02:00/已簽退/", d + " 09:00-11:00/簽到：/簽退：//"),
					cells(s.listView, "start_end", "signin_date", "signout_date", "status"));
			s.dismiss();
			idle();
		}
	}

	@Test
	public void cancelSetsMinusFiveFreesScheduleSyncsNotifiesAndDropsFromList() throws Exception {
		login();
		String d = day(0);
		// Sorted descending the list is 9402, 9401, so position 1 opens 9401.
		order(9401, 2, cg, d); order(9402, 1, cg, d);
		row("schedule", "id", 9403, "user_id", cg, "order_id", 9401, "date_start", d + " 10:00:00", "date_end", d + " 11:00:00");
		OrderListFragment f = list();
		OrderViewFragment v = open(f, 1);
		mark();
		click(v, "取消訂單");
		assertEquals("確定要取消訂單？", confirm());
		// Only 9401 becomes -5. Its schedule rows (9401 and 9403) get order_id 0, while 9402's row
		// is kept.
		assertEquals("-5,1", DB.getOne("SELECT group_concat(status) FROM (SELECT status FROM [order] ORDER BY id)"));
		assertEquals("0,9402,0", DB.getOne("SELECT group_concat(order_id) FROM (SELECT order_id FROM schedule ORDER BY id)"));
		assertEquals(asList("訂單編號：9402/"), cells(f.listView, "id_name"));
		assertFalse(v.isAdded());
		// mark beforehand makes this wait for the sync the cancel starts, after which the server
		// holds the same values.
		waitFor(() -> !MARK.equals(lastSync()));
		assertEquals("-5/", onServer("order", 9401, "status"));
		assertEquals("0/0/", onServer("schedule", 9401, "order_id") + onServer("schedule", 9403, "order_id"));
		JSONArray posts = server.state().getJSONObject("posts").getJSONArray("/homeangel_admin/public/app/notify/");
		JSONObject sent = null;
		for (int i = 0; i < posts.length(); i++) if (posts.getJSONObject(i).optString("message").contains("訂單編號(9401)")) sent = posts.getJSONObject(i);
		// The notify post's message field is itself a JSON string, parsed for type, text and sync.
		JSONObject m = new JSONObject(sent.getString("message"));
		assertEquals("2/order/您好，訂單編號(9401)已經被家天使取消。/1", sent.get("user_id") + "/" + m.get("type") + "/" + m.get("message") + "/" + m.get("sync"));
	}
}
