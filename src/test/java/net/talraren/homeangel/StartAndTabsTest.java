/*
 * Robolectric tests for start-up, the update prompt and the tab bar, with helpers that other test
 * classes import statically. start resets the user statics before AppTests.start, and web and url
 * read each tab's CacheWebViewFragment web view. click presses a tab as a user would, and login
 * sets a user through the page interface and waits for the reload. The tests check the database,
 * config, toolbar, tab titles, which tabs load a page, and how tab clicks depend on login and
 * access.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.flyco.tablayout.CommonTabLayout;

import eclipse.DB;
import eclipse.Util;
import eclipse.v4.CacheWebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest
{
	static final String[] URIS = {"/homeangel/public/public/index/", "/homeangel/public/public/request/", "/homeangel/order/order/overview/", "/homeangel/message/message/overview/", "/homeangel/my/my/list/"};

	/**
	 * Tab i's web view, taken from Fragments, which holds the tab fragments in tab order.
	 */
	static WebView web(int i) { return ((CacheWebViewFragment) App.WebAppInterface.Fragments.get(i)).webView; }

	/**
	 * Last URL loaded into tab i, or null while the tab has loaded nothing.
	 */
	static String url(int i) { return shadowOf(web(i)).getLastLoadedUrl(); }

	/** AppTests.start with the user statics a fresh process has (they outlive activities in this JVM). */
	static AdvancedActivity start(String id) throws Exception
	{
		// These statics live as long as the JVM, so a previous test's login would otherwise carry
		// into this start.
		App.UserRole = App.UserAccess = "";
		App.IsLogin = false;
		return AppTests.start(id);
	}

	/**
	 * The tab layout's first child holds one view per tab; clicking it runs the same listener as a
	 * touch, then the looper is idled.
	 */
	static void click(AdvancedActivity a, int i) { ((ViewGroup) a.mTabLayout_2.getChildAt(0)).getChildAt(i).performClick(); AppTests.idle(); }

	/** Android.setUserId(id) from the page, until the sync's reload reaches the tabs. */
	static void login(String id) throws Exception
	{
		WebAppInterface w = App.WebAppInterface;
		AppTests.fromPage(() -> { w.setUserId(id); return null; });
		// Done once the last tab's URL ends with "user_id," plus the id and a slash, for example
		// "user_id,3/".
		AppTests.waitFor(() -> { String u = url(4); return u != null && u.endsWith("user_id," + id + "/"); });
	}

	@Test
	public void startShowsHomeTabAndWaitsForLogin() throws Exception
	{
		AdvancedActivity a = start("");
		assertTrue(a.getDatabasePath("Database.db").exists());
		assertTrue(DB.containsField("order", "cg_name"));
		assertEquals(AppTests.server.host(), App.getConfig("jump_url"));
		assertEquals("家天使", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue(a.findViewById(R.id.material_drawer_layout) instanceof DrawerLayout);
		CommonTabLayout tabs = a.findViewById(R.id.tl_2);
		String titles = "";
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles += tabs.getTitleView(i).getText() + " ";
			assertNotNull(tabs.getIconView(i).getDrawable());
		}
		assertEquals("首頁 預約 訂單 聊聊 我的 ", titles);
		assertEquals(5, App.WebAppInterface.Fragments.size());
		assertEquals("https://" + AppTests.server.host() + URIS[0], url(0));
		for (int i = 1; i < 5; i++) {
			// Tabs 1 to 4 have DELAY -1 and have loaded nothing, so only the home tab loads at
			// start.
			assertEquals(-1, ((CacheWebViewFragment) App.WebAppInterface.Fragments.get(i)).DELAY);
			assertNull(url(i));
		}
	}

	@Test
	public void newerServerVersionOffersStorePage() throws Exception
	{
		ServerStandIn server = ServerStandIn.start();
		start("");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		try {
			// version_code 49 is set only for the second start, and the finally block restores 48
			// for later tests.
			server.setConfig("version_code", "49");
			server.setConfig("version_android", "請更新到新版本");
			start("");
		} finally {
			server.setConfig("version_code", "48");
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("請更新到新版本", shadowOf(d).getMessage().toString());
		// Drains the activities started so far so that the next one read is the one the button
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTests.idle();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=net.talraren.homeangel", i.getDataString());
	}

	@Test
	public void tabBarFollowsLoginAndAccess() throws Exception
	{
		AdvancedActivity a = start("");
		// Before login the click is refused with a toast, and the tab bar and pager both stay on
		// tab 0.
		click(a, 2);
		assertEquals("尚未登入，無法使用其他功能", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.mTabLayout_2.getCurrentTab());
		assertEquals(0, a.mViewPager.getCurrentItem());

		// For user 3 the click shows a toast and moves both the tab bar and the pager to tab 4
		// instead.
		login("3");
		click(a, 2);
		assertEquals("請於我的專區將相關證照資料補齊後再通知客服進行審核", ShadowToast.getTextOfLatestToast());
		assertEquals(4, a.mTabLayout_2.getCurrentTab());
		assertEquals(4, a.mViewPager.getCurrentItem());

		login("1");
		// The stored and shown badges are both set to 3, so the click can be seen clearing both
		// and refreshing the order page.
		Util.setAppConfigInt("badge_order", 3);
		a.mTabLayout_2.showMsg(2, 3);
		click(a, 2);
		assertEquals(2, a.mViewPager.getCurrentItem());
		assertEquals(0, Util.getAppConfigInt("badge_order", -1));
		assertEquals(View.GONE, a.mTabLayout_2.getMsgView(2).getVisibility());
		assertEquals("javascript:framework7_refresh()", url(2));
	}
}
