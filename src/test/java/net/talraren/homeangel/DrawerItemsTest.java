/*
 * Drives the navigation drawer by item id and checks what each item does. Item 1 shows the
 * version, 2 is offline sign, 3 dials the service line, 4 offers emergency numbers, and 5 clears
 * the web cache. Offline sign and emergency are checked first for refusals (logged out, wrong
 * role), then as a caregiver: rows are kept locally under negative ids and replaced by server ids
 * once a connectivity broadcast or a later sync uploads them. Server state and posts are read
 * through AppTests.server.
 */
package net.talraren.homeangel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mikepenz.materialdrawer.Drawer;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.CacheWebViewFragment;
import eclipse.v4.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerItemsTest
{
	/**
	 * The drawer sits in the activity's private field result; setSelection with true fires the
	 * item's listener as a tap would, and idle() runs the work that follows.
	 */
	static void click(AdvancedActivity a, long id) throws Exception {
		Field f = AdvancedActivity.class.getDeclaredField("result");
		f.setAccessible(true);
		((Drawer) f.get(a)).setSelection(id, true);
		AppTests.idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * The role is cleared first so the wait only ends on the role fetched for this user; idleFor
	 * advances the clock past delayed startup work.
	 */
	static AdvancedActivity login(String id, String role) throws Exception {
		App.UserRole = "";
		AdvancedActivity a = AppTests.start(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AppTests.waitFor(() -> role.equals(App.UserRole));
		return a;
	}

	/**
	 * Grants fine location and sets a current GPS fix, which becomes the lat,lng the app stores in
	 * loc.
	 */
	static void locate(double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The stand-in's rows of an app-store table whose field holds the value. */
	static List<JSONObject> serverRows(String table, String field, Object value) throws Exception {
		JSONArray rows = AppTests.server.state().getJSONObject("app").getJSONArray(table);
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			// Compared as strings, so a numeric value matches a field held as text.
			if (String.valueOf(value).equals(rows.getJSONObject(i).optString(field))) out.add(rows.getJSONObject(i));
		}
		return out;
	}

	static Intent dialed() {
		Intent i;
		// Skips other started activities until one with ACTION_DIAL; returns null if none was
		// started.
		do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); while (i != null && !Intent.ACTION_DIAL.equals(i.getAction()));
		return i;
	}

	@Test
	public void versionInfoShowsVersionNameAndCode() throws Exception {
		// Item 1's dialog shows the version name and code.
		click(AppTests.start(null), 1);
		assertEquals("Android 程式版本: 1.3.4 (48)", message());
	}

	@Test
	public void offlineSignAndEmergencyRefuseLoggedOutAndClients() throws Exception {
		AdvancedActivity a = AppTests.start(null);
		click(a, 2);
		assertEquals("請先至首頁登入使用者帳號", message());
		click(a, 4);
		assertEquals("請先至首頁登入使用者帳號", message());
		App.UserRole = "";
		// Logs in user 2 through the page bridge, on a looper thread as the WebView would call it.
		AppTests.fromPage(() -> { App.WebAppInterface.setUserId("2"); return null; });
		AppTests.waitFor(() -> "user".equals(App.UserRole));
		click(a, 2);
		assertEquals("只有家天使(照服員)角色可以使用該功能", message());
		click(a, 4);
		assertEquals("只有家天使(照服員)角色可以使用該功能", message());
		// The refusals start no dialer and store no offline_sign row.
		assertNull(dialed());
		assertEquals(0L, DB.getRecordCount("offline_sign"));
	}

	@Test
	public void offlineSignRowsAreKeptAndGoUpAtNextSync() throws Exception {
		AdvancedActivity a = login("1", "cg");
		locate(25.0471, 121.517);
		for (int i = 0; i < 3; i++) {
			click(a, 2);
			assertEquals("確定要進行離線打卡嗎？", message());
			// The first two rounds confirm and the third cancels, so exactly two rows are
			// expected.
			dialog().getButton(i < 2 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			AppTests.idle();
			if (i < 2) assertEquals("系統已經紀錄離線打卡時間，請在有網路時，補打卡簽退。", message());
		}
		ArrayList rows = DB.getAll("SELECT * FROM offline_sign ORDER BY id DESC");
		assertEquals(2, rows.size());
		for (Object o : rows) {
			Hashtable r = (Hashtable) o;
			// A negative id marks a row that the server has not taken yet; type 0 is an offline
			// sign, and loc is lat,lng.
			assertTrue(Util.parseInt((String) r.get("id")) < 0);
			assertEquals("1", r.get("user_id"));
			assertEquals("0", r.get("type"));
			assertEquals("25.0471,121.517", r.get("loc"));
			assertTrue(((String) r.get("date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		assertTrue(serverRows("offline_sign", "loc", "25.0471,121.517").isEmpty());
		// The connectivity broadcast starts a sync, and the wait lasts until the server holds both
		// rows and no local row still has a negative id.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTests.waitFor(() -> serverRows("offline_sign", "loc", "25.0471,121.517").size() == 2 && DB.getRecordCount("offline_sign", "id<0") == 0);
		for (JSONObject s : serverRows("offline_sign", "loc", "25.0471,121.517")) {
			// Each local row is found under the server's id, so the sync replaced the negative ids
			// with the server's ids.
			Hashtable r = DB.getRecord("offline_sign", "id", s.getString("id"));
			assertEquals(r.get("date"), s.getString("date"));
			assertEquals("0", s.getString("type"));
			assertEquals("1", s.getString("user_id"));
		}
	}

	@Test
	public void serviceLineDialsConfiguredNumberElseDefault() throws Exception {
		// The server's service_tel is changed before launch so the app reads it, and it is set
		// back in finally so the change does not outlast this test.
		ServerStandIn.start().setConfig("service_tel", "0233334444");
		try {
			click(AppTests.start(null), 3);
		} finally {
			ServerStandIn.start().setConfig("service_tel", "0200000000");
		}
		assertEquals("tel:0233334444", dialed().getData().toString());
		// With the config emptied and no active network, the app dials 0200000000.
		App.Config = new Hashtable();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(AppTests.start(null), 3);
		assertEquals("tel:0200000000", dialed().getData().toString());
	}

	@Test
	public void emergencyDialsSendsSmsAndKeepsRow() throws Exception {
		AdvancedActivity a = login("1", "cg");
		locate(22.6273, 120.3014);
		String[] nums = {"110", "119"};
		for (int i = 0; i < 2; i++) {
			// Before the second call, waits until the offline_sign last sync time is a real time
			// earlier than now.
			if (i > 0) AppTests.waitFor(() -> { String l = DataSync.getLastSync("offline_sign"); return l != null && !DataSync.INIT_DATETIME.equals(l) && Util.getNow().compareTo(l) > 0; });
			click(a, 4);
			assertEquals("選擇要撥打的緊急電話：", shadowOf(dialog()).getTitle().toString());
			shadowOf(dialog()).clickOnItem(i);
			assertEquals("tel:" + nums[i], dialed().getData().toString());
			String content = "姓名：王小明 嘗試撥打緊急電話" + nums[i];
			// Waits until the local row for this call has a positive id and type 1, and the server
			// holds a row with the same content and the same id.
			AppTests.waitFor(() -> {
				Hashtable r = DB.getRecord("offline_sign", "content", content);
				if (r == null || Util.parseInt((String) r.get("id")) < 0) return false;
				assertEquals("1", r.get("type"));
				for (JSONObject s : serverRows("offline_sign", "loc", "22.6273,120.3014")) if (content.equals(s.optString("content"))) return s.getString("id").equals(r.get("id"));
				return false;
			});
			JSONArray sms = AppTests.server.state().getJSONObject("posts").getJSONArray("/homeangel/public/public/send_sms/");
			boolean sent = false;
			// The SMS post must carry the same text as the stored row's content.
			for (int k = 0; k < sms.length(); k++) sent |= content.equals(sms.getJSONObject(k).optString("text"));
			assertTrue(sent);
		}
	}

	@Test
	public void clearWebCacheClearsCachesAndReloadsAllTabs() throws Exception {
		AdvancedActivity a = AppTests.start(null);
		CacheWebViewFragment home = (CacheWebViewFragment) App.WebAppInterface.Fragments.get(0);
		String css = "https://" + App.SERVER_APP + "/homeangel/public/css/app.css";
		// An empty file at the cache path for app.css makes isCached true before the clear.
		File cached = ((ren.yale.android.cachewebviewlib.CacheWebView) home.webView).getWebViewCache().getCacheFile(css).getCacheFile();
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		assertTrue(home.isCached(css));
		// Every tab is moved elsewhere first, so the reload check below shows that each tab went
		// back to its own URL.
		for (int i = 0; i < 5; i++) ((WebViewFragment) App.WebAppInterface.Fragments.get(i)).webView.loadUrl("https://elsewhere.example/" + i);
		click(a, 5);
		assertFalse(home.isCached(css));
		// Item 5 deletes the cached file, calls clearCache on the WebView and shows a toast, then
		// reloads every tab's URL on the server host.
		assertTrue(shadowOf(home.webView).wasClearCacheCalled());
		assertEquals("重新載入所有網頁", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++) {
			WebViewFragment f = (WebViewFragment) App.WebAppInterface.Fragments.get(i);
			assertEquals(f.URL, shadowOf(f.webView).getLastLoadedUrl());
			assertTrue(f.URL.startsWith("https://" + AppTests.server.host() + "/homeangel/"));
		}
	}
}
