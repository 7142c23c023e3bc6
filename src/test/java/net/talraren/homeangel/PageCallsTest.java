/*
 * Tests the calls the page makes into App.WebAppInterface, under three shadows. TabWebView gives
 * WebViews a real size and records every evaluated script in js, Analytics records Firebase calls
 * as strings in calls, and Media returns a file Uri from scanFile. page runs a call from the page
 * side through fromPage and then idles. js and calls are static and shared with MeasureTest, so
 * tests clear them before checking.
 */
package net.talraren.homeangel;

import android.app.*;
import android.content.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.*;
import android.webkit.*;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.*;

import eclipse.v4.WebViewFragment;

import static net.talraren.homeangel.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PageCallsTest.TabWebView.class, PageCallsTest.Analytics.class, PageCallsTest.Media.class})
public class PageCallsTest
{
	// Robolectric's WebView stays 0x0 (no engine) and keeps the last script only; this one fills its place, keeps all
	@Implements(WebView.class)
	public static class TabWebView extends ShadowWebView {
		static final List<String> js = new Vector<>();
		@RealObject WebView real;

		static ClassParameter<Integer> i(int v) { return ClassParameter.from(int.class, v); }

		@Implementation protected void onMeasure(int w, int h) {
			// Sets the measured size straight from the spec sizes by calling View's method,
			// bypassing WebView's own measuring.
			Shadow.directlyOn(real, View.class, "setMeasuredDimension", i(View.MeasureSpec.getSize(w)), i(View.MeasureSpec.getSize(h)));
		}

		@Implementation protected boolean setFrame(int l, int t, int r, int b) {
			// Calls View's setFrame so the view keeps the bounds it is given.
			return Shadow.directlyOn(real, View.class, "setFrame", i(l), i(t), i(r), i(b));
		}

		@Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			js.add(script);
			// super keeps Robolectric's last-script and callback record that other tests read.
			super.evaluateJavascript(script, callback);
		}
	}

	// Firebase Analytics has no measurement service here; this keeps what the app hands it
	@Implements(FirebaseAnalytics.class)
	public static class Analytics {
		static final List<String> calls = new Vector<>();

		@Implementation public void logEvent(String name, Bundle params) {
			StringBuilder b = new StringBuilder("event " + name);
			// A TreeSet sorts the keys, so {"id":"7","from":"tab"} is recorded as "event
			// order_view from=tab id=7".
			if (params != null) for (String k : new TreeSet<>(params.keySet())) b.append(' ').append(k).append('=').append(params.getString(k));
			calls.add(b.toString());
		}

		@Implementation public void setUserProperty(String name, String value) { calls.add("property " + name + "=" + value); }

		/**
		 * Records whether the activity passed is App.AdvancedActivity.
		 */
		@Implementation public void setCurrentScreen(Activity a, String name, String cls) { calls.add("screen " + name + " " + (a == App.AdvancedActivity)); }
	}

	// the device's media scanner (absent here) keeps a capture's file Uri
	@Implements(MediaStore.class)
	public static class Media {
		@Implementation public static Uri scanFile(ContentResolver r, File f) { return Uri.fromFile(f); }
	}

	static WebView web(int tab) { return ((WebViewFragment) App.WebAppInterface.Fragments.get(tab)).webView; }

	static void page(Runnable call) throws Exception {
		fromPage(() -> { call.run(); return null; });
		idle();
	}

	@Test
	public void toastTabsConfigAndAnalytics() throws Exception {
		AdvancedActivity a = start("1");
		WebAppInterface p = App.WebAppInterface;
		page(() -> p.showToast("頁面訊息"));
		assertEquals("頁面訊息", ShadowToast.getTextOfLatestToast());
		// switchTab shows tab 2 with its overview URL and runs the given script after a delay;
		// setTabMsg shows a badge of 4 on tab 3.
		page(() -> { p.switchTab(2, "show_order(5)"); p.setTabMsg(3, 4); });
		assertEquals(2, a.mTabLayout_2.getCurrentTab());
		assertEquals("https://" + server.host() + "/homeangel/order/order/overview/", shadowOf(web(2)).getLastLoadedUrl());
		// 2500 ms of looper time lets the delayed script load run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("javascript:show_order(5)", shadowOf(web(2)).getLastLoadedUrl());
		assertEquals(View.VISIBLE + " 4", a.mTabLayout_2.getMsgView(3).getVisibility() + " " + a.mTabLayout_2.getMsgView(3).getText());
		page(p::refreshAll);
		for (int i = 0; i < 5; i++) assertEquals("javascript:framework7_refresh()", shadowOf(web(i)).getLastLoadedUrl());
		page(p::reloadAll);
		for (int i = 0; i < 5; i++) assertEquals(((WebViewFragment) p.Fragments.get(i)).URL, shadowOf(web(i)).getLastLoadedUrl());
		page(() -> p.setAppConfig("page_key", "甲"));
		assertEquals("甲", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("page_key", null));
		// getAppConfig reads back from default preferences, while "af_pid" and "af_c" come from
		// App.AF_PID and App.AF_C.
		assertEquals("甲", fromPage(() -> p.getAppConfig("page_key")));
		App.AF_PID = "media9";
		App.AF_C = "camp9";
		assertEquals("media9", fromPage(() -> p.getAppConfig("af_pid")));
		assertEquals("camp9", fromPage(() -> p.getAppConfig("af_c")));
		Analytics.calls.clear();
		page(() -> {
			p.logEvent("order_view", "{\"id\":\"7\",\"from\":\"tab\"}");
			// Params that do not parse still log the event, only without parameters.
			p.logEvent("bad_params", "{id:");
			p.setUserProperty("role", "cg");
			p.setCurrentScreen("訂單");
		});
		assertEquals(List.of("event order_view from=tab id=7", "event bad_params", "property role=cg", "screen 訂單 true"), Analytics.calls);
	}

	@Test
	public void socialLoginIntentsLocationAndWebView() throws Exception {
		AdvancedActivity a = start("1");
		WebAppInterface p = App.WebAppInterface;
		// Every socialLogin call returns "". Facebook shows an install alert, and "line" shows no
		// new alert.
		assertEquals("", fromPage(() -> p.socialLogin("google")));
		assertEquals("", fromPage(() -> p.socialLogin("facebook")));
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("請先安裝Facebook應用程式（App）", shadowOf(alert).getMessage().toString());
		assertEquals("", fromPage(() -> p.socialLogin("line")));
		idle();
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		page(() -> { p.openBrowser("https://example.com/a"); p.openNavigate("台北市信義路五段7號"); p.dial("0912345678"); });
		// Started activities are read back in reverse order, so the first is the dial intent from
		// the last call.
		Intent dial = shadowOf(a).getNextStartedActivity(), nav = shadowOf(a).getNextStartedActivity(), view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/a", view.getAction() + " " + view.getData());
		assertEquals(Intent.ACTION_VIEW + " google.navigation:q=台北市信義路五段7號 com.google.android.apps.maps", nav.getAction() + " " + nav.getData().getScheme() + ":" + nav.getData().getSchemeSpecificPart() + " " + nav.getPackage());
		assertEquals(Intent.ACTION_DIAL + " tel:0912345678", dial.getAction() + " " + dial.getData());

		// With no last known location the result is ""; with one it is "latitude,longitude".
		assertEquals("", fromPage(p::getLocation));
		Location fix = new Location("gps");
		fix.setLatitude(25.033);
		fix.setLongitude(121.5654);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);
		assertEquals("25.033,121.5654", fromPage(p::getLocation));

		page(() -> p.showWebView("https://example.com/help"));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The dialog's content view holds a WebView as its first child, loaded with the given URL.
		assertEquals("https://example.com/help", shadowOf((WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
	}
}
