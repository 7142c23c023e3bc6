/*
 * Checks three map fragments under Robolectric on a fresh AppCompatActivity: the framework
 * MapViewFragment, the support MapViewFragment both embedded and as a dialog, and
 * MapView3Fragment. MapView3Fragment loads a bundled HTML page into a WebView and answers its
 * script through a JavaScript bridge named android. show() either commits a fragment into the
 * content view or shows it as a dialog, and view() finds its root in both cases. Each test ends by
 * pausing, stopping and destroying the activity.
 */
package eclipse;

import android.view.View;
import android.webkit.*;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import eclipse.v4.MapView3Fragment;
import java.lang.reflect.Method;
import java.util.Scanner;
import net.talraren.homeangel.AppTests;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	ActivityController<AppCompatActivity> ctl;
	AppCompatActivity host;

	/**
	 * ctl is kept so that tests can take the activity down through its lifecycle at the end.
	 */
	@Before public void setUp() { Util.init(host = (ctl = Robolectric.buildActivity(AppCompatActivity.class).setup()).get()); }

	<T extends androidx.fragment.app.DialogFragment> T show(T f, boolean dialog) {
		if (dialog) f.show(host.getSupportFragmentManager(), "d");
		else host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		AppTests.idle();
		return f;
	}

	/**
	 * Prefers the fragment's view and falls back to the dialog window's decor view.
	 */
	static View view(androidx.fragment.app.DialogFragment f) { return f.getView() != null ? f.getView() : f.getDialog().getWindow().getDecorView(); }

	static double ask(Object bridge, String name) throws Exception {
		Method m = bridge.getClass().getMethod(name);
		// The page's script can only reach methods annotated with @JavascriptInterface, so a
		// missing annotation fails here; the result is widened to double.
		assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
		m.setAccessible(true);
		return ((Number) m.invoke(bridge)).doubleValue();
	}

	static Object bridge(MapView3Fragment f) {
		WebView w = view(f).findViewById(R.id.webView);
		// The page loads from the asset folder, and the bridge is looked up under the name the
		// script uses.
		assertEquals("file:///android_asset/GoogleMap.html", shadowOf(w).getLastLoadedUrl());
		return shadowOf(w).getJavascriptInterface("android");
	}

	@Test public void fragmentMapViewFragment() {
		eclipse.fragment.MapViewFragment f = new eclipse.fragment.MapViewFragment();
		android.app.FragmentManager fm = host.getFragmentManager();
		fm.beginTransaction().add(android.R.id.content, f).commit(); fm.executePendingTransactions();
		View v = f.getView();
		assertTrue(v.findViewById(R.id.mapView) instanceof MapView);
		assertTrue(f.isResumed());
		ctl.pause().stop().destroy();
	}

	@Test public void v4MapViewFragment() {
		eclipse.v4.MapViewFragment f = new eclipse.v4.MapViewFragment();
		f.LOCATION = new LatLng(25.03, 121.56);
		f.ZOOM = 16;
		assertTrue(show(f, false).isResumed());
		eclipse.v4.MapViewFragment d = new eclipse.v4.MapViewFragment();
		// LOCATION also accepts a lat,lng string.
		d.LOCATION = "25.03,121.56";
		assertTrue(show(d, true).getDialog().isShowing() && view(d).findViewById(R.id.mapView) instanceof MapView);
		d.dismiss();
		AppTests.idle();
		// After dismiss, the fragment no longer holds a dialog.
		assertNull(d.getDialog());
		ctl.pause().stop().destroy();
	}

	@Test public void mapView3PageAsksTheBridgeAlsoInADialog() throws Exception {
		MapView3Fragment f = new MapView3Fragment();
		f.LOCATION = new LatLng(25.03, 121.56);
		f.ZOOM = 16;
		Object b = bridge(show(f, false));
		assertEquals(25.03, ask(b, "getLatitude"), 1e-9);
		assertEquals(121.56, ask(b, "getLongitude"), 1e-9);
		assertEquals(16, ask(b, "getZoom"), 0);
		// The \A delimiter matches only at the start of input, so next() returns the whole asset.
		String page = new Scanner(host.getAssets().open("GoogleMap.html"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page.contains("android.getLatitude()") && page.contains("android.getLongitude()") && page.contains("android.getZoom()"));

		MapView3Fragment d = new MapView3Fragment();
		d.LOCATION = "22.6, 120.3";
		b = bridge(show(d, true));
		// A space after the comma still parses, and with no ZOOM set the bridge reports 14.
		assertTrue(ask(b, "getLatitude") == 22.6 && ask(b, "getLongitude") == 120.3 && ask(b, "getZoom") == 14);
		MapView3Fragment bad = new MapView3Fragment();
		bad.LOCATION = "台北";
		b = bridge(show(bad, false));
		// A location that cannot be parsed falls back to 0,0.
		assertTrue(ask(b, "getLatitude") == 0 && ask(b, "getLongitude") == 0);
		ctl.pause().stop().destroy();
	}
}
