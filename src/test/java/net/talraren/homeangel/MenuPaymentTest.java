/*
 * Tests the toolbar menu and the ECPay payment watch on the request tab. pick runs a menu item,
 * tap clicks a tab, open drives a WebViewClient through a page load, and message reads the latest
 * alert. While tab 1 shows an ECPay page, menu_1's title is App.CLOSE_ECPAY and it reloads the
 * tab; otherwise the title is "重新整理" and it refreshes.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.ContainerDrawerItem;

import eclipse.v4.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuPaymentTest
{
	static Menu menu(AdvancedActivity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	static void pick(AdvancedActivity a, int id) {
		// performIdentifierAction returns false when no item with that id handles it, which fails
		// the test.
		assertTrue(menu(a).performIdentifierAction(id, 0));
		AppTests.idle();
	}

	static String title(AdvancedActivity a) {
		return menu(a).findItem(R.id.menu_1).getTitle().toString();
	}

	static WebViewFragment tab(int i) {
		return (WebViewFragment) App.WebAppInterface.Fragments.get(i);
	}

	/**
	 * The tab layout's first child holds one view per tab, so child i is tab i.
	 */
	static void tap(AdvancedActivity a, int i) {
		((ViewGroup) a.mTabLayout_2.getChildAt(0)).getChildAt(i).performClick();
		AppTests.idle();
	}

	static void open(WebView w, String url) {
		WebViewClient c = shadowOf(w).getWebViewClient();
		// The client must let the WebView load the URL. The history entry makes it the current
		// page, then the start and finish callbacks run as a real load would.
		assertFalse(c.shouldOverrideUrlLoading(w, url));
		shadowOf(w).pushEntryToHistory(url);
		c.onPageStarted(w, url, null);
		c.onPageFinished(w, url);
		AppTests.idle();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static ConnectivityManager cm() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void refreshGoesOfflineToastOrRefreshesOrReloadsCurrentTab() throws Exception {
		AdvancedActivity a = AppTests.start(null);
		ShadowWebView w = shadowOf(tab(0).webView);
		NetworkInfo online = cm().getActiveNetworkInfo();
		// With no network, menu_1 shows an offline toast and evaluates no script.
		shadowOf(cm()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		pick(a, R.id.menu_1);
		assertEquals("目前沒有網路連線", ShadowToast.getTextOfLatestToast());
		assertNull(w.getLastEvaluatedJavascript());
		shadowOf(cm()).setActiveNetworkInfo(online);
		pick(a, R.id.menu_1);
		// Online, menu_1 first reads the page body by script to decide between a reload and a
		// refresh.
		assertEquals("(function(){return window.document.body.outerHTML})();", w.getLastEvaluatedJavascript());
		// A body reporting ERR_INTERNET_DISCONNECTED makes it reload the tab's URL.
		w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<body>net::ERR_INTERNET_DISCONNECTED</body>\"");
		AppTests.idle();
		assertEquals(tab(0).URL, w.getLastLoadedUrl());
		assertEquals("重新載入網頁", ShadowToast.getTextOfLatestToast());
		pick(a, R.id.menu_1);
		// A long body without that error makes it call the page's framework7_refresh instead.
		w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"<body>" + new String(new char[300]).replace('\0', 'x') + "</body>\"");
		AppTests.idle();
		assertEquals("javascript:framework7_refresh()", w.getLastLoadedUrl());
		assertEquals("重新整理網頁", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void arrowAndHeaderMenus() throws Exception {
		AdvancedActivity a = AppTests.start(null);
		// Reflection reaches the private result field that holds the Drawer.
		Field f = AdvancedActivity.class.getDeclaredField("result");
		f.setAccessible(true);
		Drawer d = (Drawer) f.get(a);
		// menu_5 adds the guideline view to the header and menu_4 removes it again; the name stays
		// "尚未登入" either way.
		assertNull(header(d).findViewById(R.id.material_drawer_text_guideline));
		pick(a, R.id.menu_5);
		assertNotNull(header(d).findViewById(R.id.material_drawer_text_guideline));
		assertEquals("尚未登入", ((TextView) header(d).findViewById(R.id.material_drawer_account_header_name)).getText().toString());
		pick(a, R.id.menu_4);
		assertNull(header(d).findViewById(R.id.material_drawer_text_guideline));
		assertEquals("尚未登入", ((TextView) header(d).findViewById(R.id.material_drawer_account_header_name)).getText().toString());
		pick(a, R.id.menu_2);
		pick(a, R.id.menu_3);
		// After menu_2 then menu_3 the drawer icon is shown and the navigation click keeps the
		// activity. After menu_2 alone it is not, and the same click finishes the activity.
		assertTrue(d.getActionBarDrawerToggle().isDrawerIndicatorEnabled());
		navigate(a);
		assertFalse(a.isFinishing());
		pick(a, R.id.menu_2);
		assertFalse(d.getActionBarDrawerToggle().isDrawerIndicatorEnabled());
		navigate(a);
		assertTrue(a.isFinishing());
	}

	static View header(Drawer d) {
		// The header must hold exactly one item, whose view is returned.
		assertEquals(1, d.getHeaderAdapter().getAdapterItemCount());
		return ((ContainerDrawerItem) d.getHeaderAdapter().getAdapterItem(0)).getView();
	}

	static void navigate(AdvancedActivity a) {
		Toolbar t = a.findViewById(R.id.toolbar);
		// Clicks every ImageButton child of the toolbar, which includes the navigation button.
		for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
		AppTests.idle();
	}

	@Test
	public void paymentWatchOnRequestTab() throws Exception {
		// cash_external is "0" only while logging in and is set back to "1" in finally. The last
		// test shows that with "1" no payment watch happens.
		ServerStandIn.start().setConfig("cash_external", "0");
		AdvancedActivity a;
		try {
			a = DrawerItemsTest.login("1", "cg");
		} finally {
			ServerStandIn.start().setConfig("cash_external", "1");
		}
		WebViewFragment t = tab(1);
		tap(a, 1);
		// The script the app loads on a result page, which turns window.close into a return to the
		// tab's URL.
		String close = "javascript:window.close = function () {window.location.href = '" + t.URL + "'}";
		open(t.webView, App.URL_ECPAY_BASE + "Cashier/AioCheckOut/V5");
		assertEquals(App.CLOSE_ECPAY, title(a));
		// Leaving tab 1 gives back the normal title; returning shows CLOSE_ECPAY again and an
		// alert asking whether to go back.
		tap(a, 0);
		assertEquals("重新整理", title(a));
		tap(a, 1);
		assertEquals(App.CLOSE_ECPAY, title(a));
		assertEquals("目前在外部付款頁面，是否要返回預約首頁？", message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A result page loads the close script and asks whether to go back; the next line
		// confirms.
		open(t.webView, App.URL_ECPAY_RESULT + "Result");
		assertEquals(close, shadowOf(t.webView).getLastLoadedUrl());
		assertEquals("請問要返回預約首頁嗎？", message());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTests.idle();
		// Confirming reloads the tab's own URL.
		assertEquals(t.URL, shadowOf(t.webView).getLastLoadedUrl());
		// A URL on URL_ECPAY_RESULT2_TEST with a MerchantID query is handled as a result page too,
		// with its own message.
		open(t.webView, App.URL_ECPAY_RESULT2_TEST + "?MerchantID=1");
		assertEquals(close, shadowOf(t.webView).getLastLoadedUrl());
		assertEquals("請依資訊儘速付款，付款完成後請點擊右上「關閉付款」離開。", message());
		assertEquals(App.CLOSE_ECPAY, title(a));
		// While the watch is on, menu_1 loads the tab URL instead of refreshing.
		pick(a, R.id.menu_1);
		assertEquals(t.URL, shadowOf(t.webView).getLastLoadedUrl());
		// Loading the tab's own URL ends the watch and restores the title.
		open(t.webView, t.URL);
		assertEquals("重新整理", title(a));
	}

	@Test
	public void noPaymentWatchWithExternalCash() throws Exception {
		AdvancedActivity a = DrawerItemsTest.login("1", "cg");
		tap(a, 1);
		// With cash_external "1" a result page changes neither the title nor shows an alert.
		open(tab(1).webView, App.URL_ECPAY_RESULT + "Result");
		assertEquals("重新整理", title(a));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
