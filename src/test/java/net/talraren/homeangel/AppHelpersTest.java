/*
 * Tests App helpers against a running AdvancedActivity started through AppTests.start with a given
 * user id. The first test checks that local schedule rows are added and removed, the second that
 * notify posts to the server only when a user id and a network are both present, and the third
 * that the drawer's offline sign item refuses first a logged-out user and then a non-caregiver
 * role. Results are read back from the local DB and from the server's recorded posts.
 */
package net.talraren.homeangel;

import android.content.Context;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import eclipse.DB;
import eclipse.Util;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import java.time.Duration;
import java.util.*;

import static net.talraren.homeangel.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
	/**
	 * All schedule rows as one string, highest id first (so -1 comes before -2), with fields
	 * joined by | and rows by ;. A non-empty updated_at shows as 1, a null deleted_at as nothing,
	 * and with no rows group_concat gives null.
	 */
	private static String schedules() {
		return DB.getOne("SELECT group_concat(id||'|'||user_id||'|'||order_id||'|'||date_start||'|'||date_end||'|'||(updated_at<>'')||'|'||ifnull(deleted_at,''), ';') FROM (SELECT * FROM schedule ORDER BY id DESC)");
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given string; returns null
	 * if there is none.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		View f = null;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount() && f == null; i++) f = find(((ViewGroup) v).getChildAt(i), text);
		return f;
	}

	private static String drawerAlert(AdvancedActivity a, String item) {
		// The label is a TextView inside the drawer row, so the loop climbs to the nearest
		// ancestor that has a click listener and clicks that.
		View v = find(a.getWindow().getDecorView(), item);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addScheduleAddsOneHourRowOnceAndRemoveScheduleDropsItsLocalRow() throws Exception {
		start("1");
		Calendar c = Calendar.getInstance();
		// Three days ahead at 10:00:00, with t2 one hour later at 11:00:00.
		c.add(Calendar.DATE, 3);
		c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0);
		Date t = c.getTime(), t2 = Util.addDate(t, Calendar.HOUR_OF_DAY, 1);
		String d = Util.getDateFormat(t, "yyyy-MM-dd");
		App.addSchedule(t);
		// Adding the same time twice leaves one row. The test expects local ids to count down from
		// -1, user 1, order 0, an end one hour after the start, updated_at set and deleted_at
		// empty.
		App.addSchedule(t);
		App.addSchedule(t2);
		String first = "-1|1|0|" + d + " 10:00:00|" + d + " 11:00:00|1|";
		assertEquals(first + ";-2|1|0|" + d + " 11:00:00|" + d + " 12:00:00|1|", schedules());
		App.removeSchedule(t2);
		// 15:00 matches no row, so nothing changes; removing both real times leaves no rows at
		// all, not rows marked deleted.
		App.removeSchedule(Util.addDate(t, Calendar.HOUR_OF_DAY, 5));
		App.removeSchedule(t);
		assertNull(schedules());
		// With the table empty again, the next row gets id -1 once more.
		App.addSchedule(t);
		assertEquals(first, schedules());
	}

	@Test
	public void notifyPostsItsJsonOnlyWithUserAndNetwork() throws Exception {
		start("1");
		// A unique text per run, so only this test's posts are picked out of everything the server
		// has recorded.
		String msg = "notify-" + System.nanoTime();
		// An empty user id returns false, and so does a null active network; only call c is
		// posted, with its type, message, url and sync packed as JSON in the message field.
		assertFalse(App.notify("", "order", msg + "a", "", "1"));
		ConnectivityManager cm = (ConnectivityManager) Util.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(App.notify("2", "order", msg + "b", "", "1"));
		shadowOf(cm).setActiveNetworkInfo(ni);
		assertTrue(App.notify("3", "message", msg + "c", "https://x/y", "0"));
		JSONArray posts = server.state().getJSONObject("posts").getJSONArray("/homeangel_admin/public/app/notify/");
		List<String> got = new ArrayList<>();
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			if (!p.optString("message").contains(msg)) continue;
			JSONObject m = new JSONObject(p.getString("message"));
			got.add(p.get("user_id") + "|" + m.get("type") + "|" + m.get("message") + "|" + m.get("url") + "|" + m.get("sync"));
		}
		assertEquals(Arrays.asList("3|message|" + msg + "c|https://x/y|0"), got);
	}

	@Test
	public void drawerOfflineSignChecksLoginThenCaregiverRole() throws Exception {
		// start("") runs with no user logged in.
		assertEquals("請先至首頁登入使用者帳號", drawerAlert(start(""), "離線打卡"));
		// The role is cleared so that waitFor sees the role fetched for user 2 and not one left
		// from earlier.
		App.UserRole = "";
		AdvancedActivity a = start("2");
		// Advances the main looper's clock so delayed startup work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> "user".equals(App.UserRole));
		assertEquals("只有家天使(照服員)角色可以使用該功能", drawerAlert(a, "離線打卡"));
		// Refused attempts must not write any offline_sign row.
		assertEquals(0, DB.getRecordCount("offline_sign"));
	}
}
