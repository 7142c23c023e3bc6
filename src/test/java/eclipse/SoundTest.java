/*
 * Tests two recording dialogs. RecordDialog has a single button that cycles through record, stop,
 * play and pause; AudioRecordDialog has separate record, stop, play and confirm buttons.
 * Robolectric's shadow MediaRecorder and MediaPlayer track state without real audio; the recorder
 * is read from Util's static mediaRecorder field, and media() registers a playback length per
 * path. The tests check timer text and button icons as the main looper clock advances, and the
 * confirm callbacks put the output path in handed.
 */
package eclipse;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.*;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.*;
import eclipse.v4.*;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import net.talraren.homeangel.AppTests;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaRecorder.*;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	AppCompatActivity host;
	/**
	 * A one-slot holder that the confirm callbacks write, so assertions can read the delivered
	 * path.
	 */
	String[] handed = new String[1];

	@Before public void setUp() { Util.init(host = Robolectric.buildActivity(AppCompatActivity.class).setup().get()); }

	static ShadowMediaRecorder rec() throws Exception {
		// Read this after recording starts, so it returns the recorder that recording set up.
		Field f = Util.class.getDeclaredField("mediaRecorder");
		f.setAccessible(true);
		return shadowOf((MediaRecorder) f.get(null));
	}

	static void idleFor(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
	/**
	 * Registers a duration for the path so the shadow MediaPlayer can prepare and play it.
	 */
	static void media(String path, int ms) { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0)); }

	/**
	 * The resource id the record button's drawable came from, used to tell the stop, play and
	 * pause icons apart.
	 */
	static int icon(Dialog d) { return shadowOf(((ImageView) d.findViewById(R.id.btnRecord)).getDrawable()).getCreatedFromResId(); }

	static String txt(Dialog d) {
		TextView t = d.findViewById(R.id._txtTimer);
		// Reads _txtTimer when the dialog has it, otherwise timerTextView.
		return (t != null ? t : (TextView) d.findViewById(R.id.timerTextView)).getText().toString();
	}

	AlertDialog show(RecordDialog rd) {
		// The positive callback stores the path; the dialog is shown through the framework
		// fragment manager.
		rd.setPositiveButton("送出", p -> handed[0] = p);
		rd.show(host.getFragmentManager(), "rec");
		AppTests.idle();
		return (AlertDialog) rd.getDialog();
	}

	@Test public void recordDialog() throws Exception {
		RecordDialog rd = RecordDialog.newInstance("錄音");
		AlertDialog d = show(rd);
		View b = d.findViewById(R.id.btnRecord);
		b.performClick();
		String path = rd.getOutputPath();
		// With no path set, the dialog records to an .aac file in the external cache dir.
		assertTrue(path, path.startsWith(host.getExternalCacheDir() + "/") && path.endsWith(".aac"));
		ShadowMediaRecorder r = rec();
		assertTrue(r.getState() == STATE_RECORDING && path.equals(r.getOutputPath()) && icon(d) == R.drawable.ic_stop);
		AppTests.waitFor(() -> txt(d).equals("00:00:02"));
		b.performClick();
		// Stopping releases the recorder, switches to the play icon and resets the timer.
		assertTrue(r.getState() == STATE_RELEASED && icon(d) == R.drawable.ic_play && txt(d).equals("00:00:00"));
		// 60 s of media keeps playback running past the pause checks that follow.
		media(path, 60000);
		b.performClick();
		assertEquals(R.drawable.ic_pause, icon(d));
		AppTests.waitFor(() -> txt(d).equals("00:00:01"));
		b.performClick();
		assertEquals(R.drawable.ic_play, icon(d));
		idleFor(60000);
		// While paused, a minute of clock time leaves the timer where it stopped, not at zero.
		assertNotEquals("00:00:00", txt(d));
		b.performClick();
		assertEquals(R.drawable.ic_pause, icon(d));
		idleFor(60000);
		// Resumed playback runs to the end, which restores the play icon and a zero timer.
		assertTrue(icon(d) == R.drawable.ic_play && txt(d).equals("00:00:00"));
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppTests.idle();
		assertTrue(path.equals(handed[0]) && !d.isShowing());
	}

	@Test public void recordDialogMaxDurationAndCloseWhileRecording() throws Exception {
		RecordDialog rd = new RecordDialog();
		// Recording stops by itself after MAX_DURATION seconds, here 2, and releases the recorder.
		rd.MAX_DURATION = 2;
		rd.setOutputPath(Util.getExternalCachePath("max.aac"));
		AlertDialog d = show(rd);
		d.findViewById(R.id.btnRecord).performClick();
		ShadowMediaRecorder r = rec();
		AppTests.waitFor(() -> txt(d).equals("00:00:01"));
		assertEquals(STATE_RECORDING, r.getState());
		AppTests.waitFor(() -> r.getState() == STATE_RELEASED);
		assertEquals(R.drawable.ic_play, icon(d));

		RecordDialog open = new RecordDialog();
		AlertDialog d2 = show(open);
		d2.findViewById(R.id.btnRecord).performClick();
		ShadowMediaRecorder r2 = rec();
		// Confirming while still recording releases the recorder and still hands over the path.
		d2.getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppTests.idle();
		assertTrue(r2.getState() == STATE_RELEASED && open.getOutputPath().equals(handed[0]));
	}

	@Test public void recordDialogWithoutListenerAndOnPause() throws Exception {
		// A separate controller lets this test pause the activity; no positive listener is
		// registered in this test.
		var c = Robolectric.buildActivity(AppCompatActivity.class).setup();
		Util.init(c.get());
		for (int k = 0; k < 2; k++) {
			RecordDialog rd = new RecordDialog();
			rd.show(c.get().getFragmentManager(), "r" + k);
			AppTests.idle();
			AlertDialog d = (AlertDialog) rd.getDialog();
			d.findViewById(R.id.btnRecord).performClick();
			ShadowMediaRecorder r = rec();
			// Round 0 closes through the positive button and round 1 by pausing the activity; both
			// must dismiss the dialog and release the recorder.
			if (k == 0) d.getButton(Dialog.BUTTON_POSITIVE).performClick(); else c.pause();
			AppTests.idle();
			assertTrue(!d.isShowing() && r.getState() == STATE_RELEASED);
		}
	}

	@Test public void audioRecordDialog() throws Exception {
		AudioRecordDialog a = new AudioRecordDialog();
		a.ConfirmHandler = new Handler(Looper.getMainLooper()) { public void handleMessage(Message m) { handed[0] = (String) m.obj; } };
		a.show(host.getFragmentManager(), "audio");
		AppTests.idle();
		Dialog d = a.getDialog();
		View rec = d.findViewById(R.id.btnRecord), stop = d.findViewById(R.id.btnStop), play = d.findViewById(R.id.btnPlay);
		// At first only the record button is enabled.
		assertFalse(stop.isEnabled() || play.isEnabled());
		rec.performClick();
		String path = Util.getExternalCachePath("record.aac");
		ShadowMediaRecorder r = rec();
		assertTrue(path.equals(a.OUTPUT_PATH) && path.equals(r.getOutputPath()) && r.getState() == STATE_RECORDING);
		assertTrue(stop.isEnabled() && !rec.isEnabled() && !play.isEnabled());
		// Two seconds of clock time while recording shows 00:00:02.
		idleFor(2000);
		assertEquals("00:00:02", txt(d));
		stop.performClick();
		assertTrue(r.getState() == STATE_RELEASED && rec.isEnabled() && play.isEnabled() && !stop.isEnabled());
		File old = new File(path);
		// Recording again deletes an existing output file first.
		assertTrue(old.createNewFile());
		rec.performClick();
		assertTrue(!old.exists() && rec().getState() == STATE_RECORDING);
		stop.performClick();
		media(path, 3500);
		// 3.5 s of playback restarts the timer at zero and, once it ends, leaves whole seconds:
		// 00:00:03.
		play.performClick();
		assertEquals("00:00:00", txt(d));
		idleFor(10000);
		assertEquals("00:00:03", txt(d));
		d.findViewById(R.id.btnConfirm).performClick();
		AppTests.idle();
		assertTrue(path.equals(handed[0]) && !d.isShowing());
		for (int k = 0; k < 2; k++) {  // confirm, then back, while recording
			AudioRecordDialog b = new AudioRecordDialog();
			b.show(host.getFragmentManager(), "b" + k);
			AppTests.idle();
			b.getDialog().findViewById(R.id.btnRecord).performClick();
			ShadowMediaRecorder rk = rec();
			int[] at = {-9};
			// Set after recording starts, this handler stores the recorder state when it runs; -9
			// means it never ran.
			b.ConfirmHandler = new Handler(Looper.getMainLooper()) { public void handleMessage(Message m) { at[0] = rk.getState(); } };
			if (k == 0) b.getDialog().findViewById(R.id.btnConfirm).performClick(); else b.getDialog().cancel();
			AppTests.idle();
			// Confirm releases the recorder before the handler runs, while cancel releases it
			// without calling the handler.
			assertTrue(rk.getState() == STATE_RELEASED && at[0] == (k == 0 ? STATE_RELEASED : -9));
		}
	}
}
