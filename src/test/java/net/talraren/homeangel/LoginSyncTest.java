/*
 * Robolectric tests of login, logout and table sync against a ServerStandIn. Each test calls
 * start, logs a user in, and then checks local DB rows, the toolbar's look, the tab URLs and the
 * request bodies the server recorded. posts reads the server's per-path record of those bodies.
 * serverRow pushes rows into the server's app store so that a later sync pulls them down. sync
 * blocks until App.syncTableData reports through its Handler, so the assertions after it see
 * finished work.
 */
package net.talraren.homeangel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import eclipse.DB;
import eclipse.Util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static net.talraren.homeangel.StartAndTabsTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest
{
	private static String text(AdvancedActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * The toolbar background must be a ColorDrawable; any other drawable throws ClassCastException
	 * instead of failing an assertion.
	 */
	private static int colour(AdvancedActivity a) { return ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor(); }

	private static JSONArray posts(String path) throws Exception
	{
		// The posts object is keyed by request path, and a path never posted to has no array
		// there. Returning an empty array lets callers use length() as a baseline of zero.
		JSONArray r = AppTests.server.state().getJSONObject("posts").optJSONArray(path);
		return r == null ? new JSONArray() : r;
	}

	/** Upserts a row in the stand-in's app store; answers the row's id there. */
	static String serverRow(ServerStandIn s, String table, JSONObject row) throws Exception
	{
		// Writes the JSON body {store:"app", table, row} to the server's /_standin/row endpoint on
		// its HTTP port.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.httpPort + "/_standin/row").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(new JSONObject().put("store", "app").put("table", table).put("row", row).toString().getBytes(StandardCharsets.UTF_8));
		}
		// A non-200 reply fails the test here, before getInputStream is called on an error
		// response.
		assertEquals(200, c.getResponseCode());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("new_id");
	}

	@Test
	public void loginAndLogoutFollowTheUsersRole() throws Exception
	{
		// vendor_title is replaced only while start runs and is restored in finally, even if start
		// throws. The title later asserted for user 2 matches the value set here.
		ServerStandIn server = ServerStandIn.start();
		JSONObject vendors = server.state().getJSONObject("config").getJSONObject("vendor_title");
		server.setConfig("vendor_title", new JSONObject().put("1", "家天使 (長照客戶)"));
		AdvancedActivity a;
		try {
			a = start("");
		} finally {
			server.setConfig("vendor_title", vendors);
		}
		// The session cookie is planted so that the logout below can be shown to clear it.
		CookieManager.getInstance().setCookie(App.SERVER_APP, "PHPSESSID=abc");
		// Baseline count, so that the check after login looks only at the put_device post this
		// login adds.
		int devices = posts("/homeangel_admin/public/app/put_device/").length();

		login("1");
		assertEquals("1", Util.getAppConfigString("user_id"));
		JSONArray dev = posts("/homeangel_admin/public/app/put_device/");
		assertEquals(devices + 1, dev.length());
		assertEquals("1", dev.getJSONObject(devices).getString("user_id"));
		assertEquals("王小明", DB.getRecord("user", "id", "1").get("name"));
		assertEquals("家天使 (照服員)", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(Color.parseColor("#076D77"), colour(a));
		assertEquals("王小明", text(a, R.id.material_drawer_account_header_name));
		assertEquals("家天使", text(a, R.id.material_drawer_account_header_email));
		// Each of the five tab URLs is its URIS base plus the "user_id,1/" suffix for the
		// logged-in user.
		for (int i = 0; i < 5; i++) {
			assertEquals("https://" + server.host() + URIS[i] + "user_id,1/", url(i));
		}

		login("2");
		assertEquals("家天使 (長照客戶)", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(Color.parseColor("#DF4510"), colour(a));
		assertEquals("陳大華", text(a, R.id.material_drawer_account_header_name));
		assertEquals("一般客戶", text(a, R.id.material_drawer_account_header_email));
		// Moves to tab 4 so the test can show that logout puts the pager back on tab 0.
		click(a, 4);
		assertEquals(4, a.mViewPager.getCurrentItem());

		assertTrue(CookieManager.getInstance().getCookie(App.SERVER_APP).contains("abc"));
		// Logs out the way the page does, with an empty user id. idle then runs the posted UI work
		// so the toast and views are updated before they are checked.
		AppTests.fromPage(() -> { App.WebAppInterface.setUserId(""); return null; });
		AppTests.idle();
		assertEquals("已成功登出", ShadowToast.getTextOfLatestToast());
		assertEquals("", Util.getAppConfigString("user_id"));
		assertEquals(0, a.mViewPager.getCurrentItem());
		assertEquals("尚未登入", text(a, R.id.material_drawer_account_header_name));
		String cookie = CookieManager.getInstance().getCookie(App.SERVER_APP);
		// The cookie may be null once it is removed, hence the null guard.
		assertFalse(cookie != null && cookie.contains("abc"));
		// After logout, tab 2's URL is its bare base URI without the user suffix.
		assertEquals("https://" + server.host() + URIS[2], ((eclipse.v4.WebViewFragment) App.WebAppInterface.Fragments.get(2)).URL);
	}

	@Test
	public void syncFetchesPostsRenumbersAndTakesDeletions() throws Exception
	{
		ServerStandIn server = ServerStandIn.start();
		// The user row is pushed before start so that the sync during login pulls it into the
		// local user table.
		JSONObject u = new JSONObject().put("id", 9101).put("name", "同步甲").put("email", "s@example.com").put("role", "cg")
				.put("role2", "cg").put("access", "1").put("vendor", "").put("photo", "").put("deleted_at", "");
		serverRow(server, "user", u);
		start("");
		// With no user logged in, syncTableData returns false.
		assertFalse(App.syncTableData(false, null));
		login("9101");
		assertEquals("同步甲", DB.getRecord("user", "id", "9101").get("name"));

		// put changes u itself, so the same id 9101 is upserted with a new name and the server now
		// differs from the local copy.
		serverRow(server, "user", u.put("name", "同步乙"));
		for (String s : new String[] {"打卡甲", "打卡乙"}) {
			Hashtable h = new Hashtable();
			h.put("user_id", "9101");
			h.put("date", Util.getNow());
			h.put("type", "0");
			h.put("loc", "");
			h.put("content", s);
			// Locally inserted offline rows get negative ids: two inserts give -1 and -2, so
			// MIN(id) is -2.
			DataSync.insertRecord("offline_sign", h);
		}
		assertEquals("-2", DB.getOne("SELECT MIN(id) FROM offline_sign"));
		// Compared as a string later, so this relies on getNow giving a fixed-width form with the
		// largest unit first.
		String before = Util.getNow();
		sync();
		assertEquals("同步乙", DB.getRecord("user", "id", "9101").get("name"));
		// After sync both rows must have positive ids that match a server row by id, content and
		// user_id, showing they were uploaded and renumbered.
		ArrayList rows = DB.getAll("SELECT id, content FROM offline_sign WHERE user_id=9101 ORDER BY content");
		assertEquals(2, rows.size());
		JSONArray remote = server.state().getJSONObject("app").getJSONArray("offline_sign");
		for (Object o : rows) {
			Hashtable r = (Hashtable) o;
			assertTrue(Integer.parseInt((String) r.get("id")) > 0);
			boolean found = false;
			for (int i = 0; i < remote.length(); i++) {
				JSONObject x = remote.getJSONObject(i);
				found |= x.getString("id").equals(r.get("id")) && x.getString("content").equals(r.get("content")) && x.getString("user_id").equals("9101");
			}
			assertTrue("on server: " + r, found);
		}
		// One sync stamps the same last_sync on every table, at or after the time taken before it.
		String last = DataSync.getLastSync("user");
		assertTrue(last.compareTo(before) >= 0);
		assertEquals(last, DataSync.getLastSync("offline_sign"));

		// Only id and deleted_at are sent; the next sync must carry the deletion time into the
		// local row.
		serverRow(server, "user", new JSONObject().put("id", 9101).put("deleted_at", "2099-01-01 00:00:00"));
		sync();
		assertEquals("2099-01-01 00:00:00", DB.getRecord("user", "id", "9101").get("deleted_at"));
		// The sync also posts a delete rule for the row, checked on the last sync/del post.
		JSONArray del = posts("/homeangel_admin/public/sync/del/");
		assertTrue(del.get(del.length() - 1).toString().contains("\"rule\":\"id=9101\""));
	}

	@Test
	public void failedSyncKeepsLastSyncSoLocalRowsGoUpLater() throws Exception
	{
		start("");
		login("1");
		Hashtable h = new Hashtable();
		h.put("user_id", "1");
		h.put("content", "斷線時");
		DataSync.insertRecord("offline_sign", h);
		// Pushing last_sync back makes a later sync resend everything changed since then.
		DB.exec("UPDATE sync SET last_sync='2001-01-01 00:00:00'");
		String host = DataSync.SERVER;
		// An address where the connection fails; the real host is restored in finally even if sync
		// throws.
		DataSync.SERVER = "127.0.0.1:9";
		try {
			sync();
		} finally {
			DataSync.SERVER = host;
		}
		// A failed sync leaves last_sync untouched, so nothing local is treated as already sent.
		assertEquals("2001-01-01 00:00:00", DataSync.getLastSync("user"));
		sync();
		// The second sync, against the real host, uploads the row and gives it a positive id.
		assertTrue(Integer.parseInt(DB.getOne("SELECT id FROM offline_sign WHERE content='斷線時'")) > 0);
	}

	private static void sync() throws Exception
	{
		// A one-element array lets the anonymous Handler set the flag; assertTrue checks that a
		// sync was actually started before waitFor polls for the message.
		boolean[] done = {false};
		assertTrue(App.syncTableData(false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { done[0] = true; }
		}));
		AppTests.waitFor(() -> done[0]);
	}
}
