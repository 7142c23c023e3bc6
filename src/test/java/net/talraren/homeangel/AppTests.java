package net.talraren.homeangel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the app's job tests: starts AdvancedActivity as the launcher does, with the server_host setting pointed at the server stand-in. */
public class AppTests
{
	public static ServerStandIn server;
	private static HandlerThread bridge;

	public static AdvancedActivity start(String userId) throws Exception
	{
		server = ServerStandIn.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_host", server.host()).putString("user_id", userId == null ? "" : userId).commit();
		AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
		idle();
		return activity;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: work on other threads (sync, uploads) reports back through it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Calls the page's bridge from another thread with a looper, as the WebView's JavaBridge thread is, and runs the main looper meanwhile. */
	public static <T> T fromPage(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		if (bridge == null || !bridge.isAlive()) {
			bridge = new HandlerThread("JavaBridge");
			bridge.setDaemon(true);
			bridge.start();
		}
		new Handler(bridge.getLooper()).post(task);
		waitFor(task::isDone);
		return task.get();
	}
}
