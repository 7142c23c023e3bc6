/*
 * Checks the WebView-based fragments by adding each one to a fresh activity and reading back what
 * the Robolectric WebView shadow recorded. That record covers the last URL, extra headers, loaded
 * data, reload counts and lifecycle calls. online() switches the shadow ConnectivityManager
 * between a connected network and none, which drives the offline page path. The header and auth
 * tests call the WebViewClient directly to confirm that the fragment's headers and credentials
 * reach only the starting host. The cache test loads a real page from the ServerStandIn server and
 * waits for a background preload to land.
 */
package eclipse;

import android.net.*;
import android.webkit.*;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.*;
import eclipse.v4.AdvancedWebViewFragment;
import eclipse.v4.CacheWebViewFragment;
import eclipse.v4.WebViewFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import net.talraren.homeangel.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import ren.yale.android.cachewebviewlib.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentsTest {
	static final String E = "https://example.com/";
	AppCompatActivity host;

	@Before public void setUp() { Util.init(host = Robolectric.buildActivity(AppCompatActivity.class).setup().get()); }

	<T extends Fragment> T show(T f) {
		// Commits synchronously and then idles, so the view is created and the first load has run
		// before the shadow is read.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		AppTests.idle();
		return f;
	}

	void online(boolean on) {
		ConnectivityManager cm = host.getSystemService(ConnectivityManager.class);
		// A null active network makes the fragment see no connection.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true) : null);
	}

	/**
	 * Reads the Authorization value from the headers passed with the most recent load.
	 */
	static String auth(ShadowWebView w) { return w.getLastAdditionalHttpHeaders().get("Authorization"); }

	@Test public void webViewUrlHeadersAuthBridge() {
		WebViewFragment f = new WebViewFragment();
		f.URL = E + "home";
		// The header, Basic credentials and script bridge are all set before show(), so the very
		// first load must already carry them.
		f.addHeader("X-Client", "eclipse");
		f.setAuthorizationBasic("ann", "pw");
		f.JavascriptInterface = this;
		ShadowWebView w = shadowOf(show(f).webView);
		// The Basic value is built from the user and password set above.
		assertTrue(f.URL.equals(w.getLastLoadedUrl()) && "Basic YW5uOnB3".equals(auth(w)));
		assertEquals("eclipse", w.getLastAdditionalHttpHeaders().get("X-Client"));
		// The bridge object is registered under the name "Android".
		assertSame(this, w.getJavascriptInterface("Android"));
		// A new token takes effect only when the page is loaded again; loadHome reissues the URL
		// with the new header.
		f.setAuthorizationToken("t1");
		f.loadHome();
		assertEquals("Token t1", auth(w));
		f.setAuthorizationJWT("j2");
		// Returning true means the fragment loaded the same-host URL itself, now sending the JWT
		// as a Bearer header.
		assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(f.webView, E + "next"));
		assertTrue((E + "next").equals(w.getLastLoadedUrl()) && "Bearer j2".equals(auth(w)));
	}

	@Test public void webViewKeepsHeadersAndAuthToItsHost() {
		WebViewFragment f = new WebViewFragment();
		f.URL = E + "home";
		f.setAuthorizationToken("t1");
		f.AUTH_USER = "ann"; f.AUTH_PASS = "pw";
		ShadowWebView w = shadowOf(show(f).webView);
		WebViewClient c = w.getWebViewClient();
		// A URL on another host is handed back to the WebView (false) and is not loaded with the
		// fragment's headers, so the last loaded URL stays the home page.
		assertFalse(c.shouldOverrideUrlLoading(f.webView, "https://other.example/x"));
		assertEquals(f.URL, w.getLastLoadedUrl());
		String[] given = new String[1];
		// Records the user passed to proceed; cancel does nothing.
		HttpAuthHandler h = new HttpAuthHandler() { public void proceed(String u, String p) { given[0] = u; } public void cancel() {} };
		// Credentials are withheld from a foreign host and given only to the home page's host.
		c.onReceivedHttpAuthRequest(f.webView, h, "other.example", "r");
		assertNull(given[0]);
		c.onReceivedHttpAuthRequest(f.webView, h, "example.com", "r");
		assertEquals("ann", given[0]);
	}

	@Test public void webViewOfflinePageReloadAndHtml() {
		online(false);
		WebViewFragment f = new WebViewFragment();
		f.URL = E + "off";
		f.AUTO_REFRESH = true;
		ShadowWebView w = shadowOf(show(f).webView);
		// Offline, the fragment loads its NO_CONNECT data instead of the URL and sets Offline.
		assertTrue(f.NO_CONNECT.equals(w.getLastLoadData().data) && f.Offline && w.getLastLoadedUrl() == null);
		online(true);
		// With AUTO_REFRESH on, becoming visible after reconnecting loads the URL, and a second
		// visible call while online triggers exactly one reload.
		f.setUserVisibleHint(true);
		assertTrue(f.URL.equals(w.getLastLoadedUrl()) && !f.Offline);
		f.setUserVisibleHint(true);
		assertEquals(1, w.getReloadInvocations());
		online(false);
		WebViewFragment local = new WebViewFragment();
		// An android_asset file URL is still loaded while offline, and HTML is loaded as data as
		// well.
		local.URL = "file:///android_asset/GoogleMap.html";
		local.HTML = "<p>你好</p>";
		w = shadowOf(show(local).webView);
		assertTrue(local.URL.equals(w.getLastLoadedUrl()) && local.HTML.equals(w.getLastLoadData().data));
		// With HTML but no URL, a visible call under AUTO_REFRESH still counts as one reload.
		WebViewFragment html = new WebViewFragment();
		html.HTML = local.HTML;
		html.AUTO_REFRESH = true;
		w = shadowOf(show(html).webView);
		html.setUserVisibleHint(true);
		assertEquals(1, w.getReloadInvocations());
	}

	@Test public void cacheWebViewPreloadClear() throws Exception {
		String url = "http://" + ServerStandIn.start().httpHost() + "/homeangel/config.json";
		CacheWebViewFragment f = new CacheWebViewFragment();
		// NO_CACHE must map to WebSettings.LOAD_NO_CACHE.
		f.CACHE_STRATEGY = WebViewCache.CacheStrategy.NO_CACHE;
		f.URL = url;
		ShadowWebView w = shadowOf(show(f).webView);
		// The fragment's root view is layout_2, and its WebView is a CacheWebView carrying its own
		// client class.
		assertTrue(f.webView instanceof CacheWebView && f.getView() == f.layout_2);
		assertTrue(url.equals(w.getLastLoadedUrl()) && f.webView.getSettings().getCacheMode() == WebSettings.LOAD_NO_CACHE);
		assertTrue(w.getWebViewClient().getClass().getName().startsWith(CacheWebView.class.getName()));
		// Before preload nothing is cached, and getCacheFile returns null.
		assertTrue(!f.isCached(url) && f.getCacheFile(url) == null);
		f.preload(new ArrayList<>(Arrays.asList(url)));
		// Polls until isCached turns true, since the preload does not finish within the call.
		AppTests.waitFor(() -> f.isCached(url));
		File cached = f.getCacheFile(url);
		assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("version_code"));
		// clearCache must delete the file, forget the entry and call clearCache on the WebView.
		f.clearCache();
		assertTrue(!f.isCached(url) && !cached.exists() && f.getCacheFile(url) == null && w.wasClearCacheCalled());
	}

	@Test public void advancedWebView() {
		AdvancedWebViewFragment f = new AdvancedWebViewFragment();
		f.URL = E + "adv";
		ShadowWebView w = shadowOf(show(f).webView);
		// Showing the fragment loads the URL and resumes the WebView.
		assertTrue(f.URL.equals(w.getLastLoadedUrl()) && w.wasOnResumeCalled());
		FragmentManager fm = host.getSupportFragmentManager();
		// Hiding and then showing the fragment triggers one reload; removing it pauses and
		// destroys the WebView.
		fm.beginTransaction().hide(f).commitNow();
		fm.beginTransaction().show(f).commitNow();
		assertEquals(1, w.getReloadInvocations());
		fm.beginTransaction().remove(f).commitNow();
		assertTrue(w.wasOnPauseCalled() && w.wasDestroyCalled());

		AdvancedWebViewFragment d = new AdvancedWebViewFragment();
		// An ftp URL is never loaded, although the fragment still opens as a dialog.
		d.URL = "ftp://example.com/x";
		d.show(fm, "adv");
		AppTests.idle();
		w = shadowOf(d.webView);
		assertTrue(d.getDialog().isShowing() && w.getLastLoadedUrl() == null);
	}
}
