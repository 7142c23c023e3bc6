package net.talraren.homeangel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.flyco.tablayout.CommonTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

// The start command of README.md, not part of the test suite: starts the server stand-in, points the
// app's server_host setting at it, launches AdvancedActivity under Robolectric, prints what the screen
// holds and saves the window as target/start-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		ServerStandIn server = ServerStandIn.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_host", server.host()).commit();
		AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Toolbar title: " + toolbar.getTitle());
		CommonTabLayout tabs = activity.findViewById(R.id.tl_2);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(tabs.getTitleView(i).getText()).append(' ');
		}
		System.out.println("Tabs: " + titles.toString().trim());
		WebView web = ((androidx.fragment.app.Fragment) App.WebAppInterface.Fragments.get(0)).getView().findViewById(R.id.webView);
		System.out.println("Tab 0 loaded: " + shadowOf(web).getLastLoadedUrl());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
