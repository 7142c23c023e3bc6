/*
 * Robolectric tests for how the running app reacts to outside events: push messages sent as local
 * broadcasts, service messages stored before a start, coming back after time away, the network
 * returning, and the back key. Each test starts the activity through StartAndTabsTest.start and
 * drives one event. It then checks the dialogs, toasts, tab badges, web view URLs or database rows
 * the event leaves behind. The helpers idle the main looper after each event, so assertions see
 * the finished handling rather than queued work.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eclipse.DB;
import eclipse.Util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static net.talraren.homeangel.StartAndTabsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushResumeBackTest
{
	/**
	 * Builds a JSON payload with type, message, an empty url and the sync flag. It sends the
	 * payload as a local "homeangel_event" broadcast under the "message" extra, then idles so the
	 * receiver has run before the caller asserts.
	 */
	private static void push(String type, String message, String sync) throws Exception
	{
		String json = new JSONObject().put("type", type).put("message", message).put("url", "").put("sync", sync).toString();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("homeangel_event").putExtra("message", json));
		AppTests.idle();
	}

	/**
	 * Message of the most recent AlertDialog; a push that shows no dialog leaves an earlier one as
	 * the latest.
	 */
	private static String dialogText() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

	/**
	 * Text of tab i's badge, or "" when the badge view is not visible, so a hidden badge compares
	 * as no badge.
	 */
	private static String badge(AdvancedActivity a, int i)
	{
		TextView v = a.mTabLayout_2.getMsgView(i);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void orderPushAlertsSyncsAndRefreshesOrders() throws Exception
	{
		start("1");
		// With sync "1" the order push both alerts and starts a sync, so the test waits for the
		// order tab's refresh and then checks the user row fetched for id 1.
		push("order", "您有新的訂單", "1");
		assertEquals("您有新的訂單", dialogText());
		AppTests.waitFor(() -> "javascript:framework7_refresh()".equals(url(2)));
		assertEquals("王小明", DB.getRecord("user", "id", "1").get("name"));
	}

	@Test
	public void eachPushTypeDoesItsPart() throws Exception
	{
		AdvancedActivity a = start("");
		push("alert", "提醒一", "");
		assertEquals("提醒一", dialogText());
		push("toast", "提醒二", "");
		assertEquals("提醒二", ShadowToast.getTextOfLatestToast());
		push("confirm", "提醒三", "");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提醒三", dialogText());
		// A confirm differs from an alert by showing a visible negative button.
		assertTrue(d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
		push("request", "新預約", "");
		assertEquals("新預約", dialogText());
		// A request push also refreshes the second tab's page.
		assertEquals("javascript:framework7_refresh()", url(1));
		push("message", "新訊息", "");
		assertEquals("新訊息", ShadowToast.getTextOfLatestToast());
		// A message push only toasts and leaves the pager on the home tab.
		assertEquals(0, a.mViewPager.getCurrentItem());
		push("snackbar", "提醒四", "");
		TextView bar = a.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals("提醒四", bar.getText().toString());
		int toasts = ShadowToast.shownToastCount();
		// An unknown type must do nothing: the latest dialog is still the request's and the toast
		// count is unchanged.
		push("nonsense", "不該出現", "");
		assertEquals("新預約", dialogText());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void storedServiceMessageOpensItsTabWithBadges() throws Exception
	{
		start("");
		// The calls are stored, not shown, and message_json keeps only the last one, as the next
		// assertion checks.
		App.processServiceMessage("新訊息", "message", "", "");
		App.processServiceMessage("靜默", "silent", "", "");
		App.processServiceMessage("又一則", "message", "", "");
		App.processServiceMessage("新的通知", "notify", "", "");
		assertEquals("notify", new JSONObject(Util.getAppConfigString("message_json")).getString("type"));
		// A second start reads the stored message, opens tab 4 for its notify type and clears
		// message_json.
		AdvancedActivity a = start("");
		assertEquals(4, a.mViewPager.getCurrentItem());
		assertEquals("", Util.getAppConfigString("message_json"));
		// The two message calls give tab 3 a badge of 2, so the silent call is not counted, and
		// tab 1 gets no badge.
		assertEquals("2", badge(a, 3));
		assertEquals("1", badge(a, 4));
		assertEquals("", badge(a, 1));
	}

	@Test
	public void resumeAfterAutoReloadMinutesReloadsAllTabs() throws Exception
	{
		ServerStandIn server = ServerStandIn.start();
		// auto_reload is set to 2 before setup so the app reads it while starting; the finally
		// block restores 30 even if setup throws.
		server.setConfig("auto_reload", "2");
		ActivityController<AdvancedActivity> c;
		try {
			App.UserRole = App.UserAccess = "";
			App.IsLogin = false;
			AppTests.server = server;
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_host", server.host()).putString("user_id", "").commit();
			c = Robolectric.buildActivity(AdvancedActivity.class).setup();
			AppTests.idle();
		} finally {
			server.setConfig("auto_reload", "30");
		}
		// Clears the start-up toasts so the null check below sees only what resuming shows.
		ShadowToast.reset();
		// 100 seconds is under the 2 minute limit, so there is no toast and tab 3 stays unloaded.
		// 130 seconds is over it, so all five tabs reload their base URLs.
		away(c, 100);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(url(3));
		away(c, 130);
		assertEquals("重新載入所有網頁", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++) {
			assertEquals("https://" + server.host() + URIS[i], url(i));
		}
	}

	/**
	 * Pauses and stops the activity, then writes last_active as now minus the given seconds in the
	 * app's datetime format. It then restarts and resumes so the resume check compares against
	 * that stamp; for example, 130 stores a time 130000 ms ago.
	 */
	private static void away(ActivityController<AdvancedActivity> c, int seconds)
	{
		c.pause().stop();
		String then = Util.getDateFormat(new Date(System.currentTimeMillis() - seconds * 1000L), Util.FORMAT_DATETIME);
		PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putString("last_active", then).commit();
		c.restart().start().resume();
		AppTests.idle();
	}

	@Test
	public void networkComingBackSyncs() throws Exception
	{
		start("1");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the connected network info so it can be restored later.
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTests.idle();
		// While disconnected, the connectivity broadcast leaves the sync table empty.
		assertEquals("0", DB.getOne("SELECT COUNT(*) FROM sync"));
		// Restoring the earlier network and broadcasting again starts a sync, which is done once
		// user 1's row exists.
		shadowOf(cm).setActiveNetworkInfo(up);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTests.waitFor(() -> DB.getRecord("user", "id", "1") != null);
	}

	@Test
	public void backClosesDrawerThenTwicePressedExits() throws Exception
	{
		AdvancedActivity a = start("");
		DrawerLayout drawer = a.findViewById(R.id.material_drawer_layout);
		// Opened without animation, so the drawer is open at once.
		drawer.openDrawer(GravityCompat.START, false);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		a.onBackPressed();
		// Closing animates, so each round idles 20 ms and calls computeScroll to advance it, for
		// up to 100 rounds.
		for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// With the drawer shut, the first back press only shows the exit hint toast; the next one
		// finishes the activity.
		a.onBackPressed();
		AppTests.idle();
		assertEquals("再按一次返回鍵離開程式", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
