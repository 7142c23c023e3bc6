/*
 * Robolectric tests for the order sign screens and the audio record dialog. The sign tests log in,
 * add orders, open one from the list and press a button whose SignFragment writes the sign row and
 * the order status. synced then waits for the data sync so that onServer can check the server's
 * copies. Refusal cases check the dialog message and that nothing was written. The audio tests
 * reach Util's recorder by reflection and use the media shadows to follow recording, playback and
 * the path handed to ConfirmHandler.
 */
package net.talraren.homeangel;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.os.*;
import android.view.ViewGroup;
import android.widget.*;
import androidx.appcompat.app.AppCompatActivity;
import eclipse.DB;
import eclipse.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static java.util.Arrays.asList;
import static net.talraren.homeangel.AppTests.*;
import static net.talraren.homeangel.OrderScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
	/**
	 * Signing needs fine location, so tests call this before opening the screen unless they test
	 * its absence.
	 */
	private static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Clicks the named button in the order view and returns the SignFragment it added to the
	 * view's child fragments, or null when none was added, as the refusal test expects.
	 */
	private static SignFragment sign(OrderViewFragment v, String button) {
		click(v, button);
		return find(v.getChildFragmentManager(), SignFragment.class);
	}

	/** Waits for the sync, then for the clock to pass it, so that later changes are sent and the next sync gets nothing back. */
	private static void synced() throws Exception {
		// MARK stays in last_sync until a sync finishes and writes its own stamp.
		waitFor(() -> !MARK.equals(lastSync()));
		String l = lastSync();
		// Compares strings, so it relies on getNow and last_sync sharing a format that sorts by
		// time; once the clock is past the stamp, later edits count as newer.
		waitFor(() -> Util.getNow().compareTo(l) > 0);
		// Putting MARK back in the user table makes the next call wait for a new sync.
		DB.exec("UPDATE sync SET last_sync='" + MARK + "' WHERE table_name='user'");
	}

	private static String status() {
		// Statuses joined in id order, for example 3, 3 and 5 give "3,3,5".
		return DB.getOne("SELECT group_concat(status) FROM (SELECT status FROM [order] ORDER BY id)"); }

	@Test
	public void signInThenSignOutWriteSignRowAndOrderStatusAndSync() throws Exception {
		login();
		grant();
		String d = day(0);
		// One order for today with status 3, which allows sign-in.
		order(9501, 3, cg, d);
		OrderListFragment f = list();
		mark();
		OrderViewFragment v = open(f, 0);
		SignFragment s = sign(v, "簽到");
		List<String> shown = texts(s, EditText.class);
		// The first three fields are order id, today's slot and address; the fourth is the sign-in
		// time, checked only by its date.
		assertEquals(asList("9501", d + " 09:00-12:00", "台北市9501"), shown.subList(0, 3));
		assertTrue(shown.get(3).startsWith(d));
		// The map area holds one child whose first child is a TextView.
		assertTrue(s.mapView.getChildCount() == 1 && ((ViewGroup) s.mapView.getChildAt(0)).getChildAt(0) instanceof TextView);
		click(s, "確認簽到");
		Hashtable r = DB.getRecord("sign", "order_id", "9501");
		// One joined string checks user, sign status 1, sub order and sign-in date at once, so a
		// failure shows all four.
		assertEquals(cg + "/1/9501/" + d, r.get("user_id") + "/" + r.get("status") + "/" + r.get("order_sub_id") + "/" + r.get("signin_date").toString().substring(0, 10));
		// Sign-in moves the order from status 3 to 5, and both the sign and order screens close.
		assertEquals("5", status());
		assertEquals("簽到完成", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isAdded() || v.isAdded());
		assertEquals(asList("訂單編號：9501/服務中/"), cells(f.listView, "id_name", "status_name"));
		synced();
		r = DB.getRecord("sign", "order_id", "9501");
		// onServer ends each field with "/", so the sign row's three fields and the order status
		// join into one slash-ended string.
		assertEquals(cg + "/1/9501/5/", onServer("sign", r.get("id"), "user_id", "status", "order_sub_id") + onServer("order", 9501, "status"));
		s = sign(v = open(f, 0), "簽退");
		// The sign-out form shows the stored sign-in time.
		assertTrue(texts(s, EditText.class).contains(r.get("signin_date")));
		click(s, "確認簽退");
		r = DB.getRecord("sign", "order_id", "9501");
		// Sign-out sets the same row to status 2 with today's sign-out date, and the order goes to
		// 6.
		assertEquals("2/" + d, r.get("status") + "/" + r.get("signout_date").toString().substring(0, 10));
		assertEquals("6", status());
		assertEquals("簽退完成", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("訂單編號：9501/已完成/"), cells(f.listView, "id_name", "status_name"));
		synced();
		assertEquals("2/6/", onServer("sign", r.get("id"), "status") + onServer("order", 9501, "status"));
	}

	@Test
	public void missedServiceSetsFourAndSyncsAndClosingDoesNotThrow() throws Exception {
		login();
		grant();
		order(9601, 3, cg, day(0));
		OrderListFragment f = list();
		OrderViewFragment v = open(f, 0);
		SignFragment s = sign(v, "服務未遇");
		mark();
		click(s, "確認服務未遇");
		// This action asks a confirmation question first; afterwards the order status is 4.
		assertEquals("確認服務未遇？", confirm());
		assertEquals("4", status());
		assertEquals("確認服務未遇完成", ShadowToast.getTextOfLatestToast());
		synced();
		assertEquals("4/", onServer("order", 9601, "status"));
		// Unlike sign-in, the sign screen stays open after this action, and dismissing it closes
		// the order screen too.
		assertTrue(s.isAdded());
		s.dismiss();
		idle();
		assertFalse(s.isAdded() || v.isAdded());
		assertEquals(asList("訂單編號：9601/服務未遇/"), cells(f.listView, "id_name", "status_name"));
	}

	@Test
	public void signRefusedWithoutPermissionOrSlotTodayOrSignInOrWhenAlreadySigned() throws Exception {
		login();
		String d = day(0);
		// Three orders: 9701 for yesterday, 9702 for today with a sign-in row inserted next, and
		// 9703 for today already at status 5.
		order(9701, 3, cg, day(-1)); order(9702, 3, cg, d); order(9703, 5, cg, d);
		row("sign", "id", 9704, "user_id", cg, "order_id", 9702, "order_sub_id", 9702, "signin_date", d + " 08:00:00", "status", 1);
		OrderListFragment f = list();
		OrderViewFragment v = open(f, 2);
		// Without the location permission, pressing the button adds no SignFragment.
		assertNull(sign(v, "簽到"));
		v.dismiss();
		grant();
		// Each case holds a list row, a button and the refusal message expected after confirming.
		String[][] cases = {{"2", "簽到", "不符合訂單時段"}, {"1", "簽到", "已有簽到記錄"}, {"0", "簽退", "尚未執行簽到"}};
		for (String[] k : cases) {
			SignFragment s = sign(open(f, Integer.parseInt(k[0])), k[1]);
			click(s, "確認" + k[1]);
			assertEquals(k[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// A refused confirm leaves the screen open, so it is dismissed before the next case.
			assertTrue(s.isAdded());
			s.dismiss();
			idle();
		}
		// No status changed, and the only sign row is the one inserted above.
		assertEquals("3,3,5", status());
		assertEquals("1", DB.getOne("SELECT count(*) FROM sign"));
	}

	@Test
	public void blankFragmentOpensAndCloses() {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		BlankFragment b = new BlankFragment();
		b.show(host.getSupportFragmentManager(), "blank");
		idle();
		// Both the dialog and its layout must be showing before the negative button closes it.
		assertTrue(b.getDialog().isShowing() && b.layout.isShown());
		((AlertDialog) b.getDialog()).getButton(BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(b.isAdded());
	}

	@Test
	public void audioRecordDialogRecordsStopsPlaysAndHandsOnThePath() throws Exception {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Util.init(host);
		AudioRecordDialog r = new AudioRecordDialog();
		List<Object> got = new ArrayList<>();
		r.ConfirmHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) { got.add(m.obj); }
		};
		// Shown through the framework fragment manager, not the support one.
		r.show(host.getFragmentManager(), "rec");
		idle();
		r.btnRecord.performClick();
		// Util keeps the recorder in a private static field, read here by reflection to get its
		// shadow.
		Field fr = Util.class.getDeclaredField("mediaRecorder");
		fr.setAccessible(true);
		ShadowMediaRecorder rec = shadowOf((MediaRecorder) fr.get(null));
		String path = Util.getExternalCachePath("record.aac");
		// Joined so one assertion checks the state, the output path in the external cache, and
		// that the record button is disabled.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING + path + false, rec.getState() + rec.getOutputPath() + r.btnRecord.isEnabled());
		r.btnStop.performClick();
		assertTrue(rec.getState() == ShadowMediaRecorder.STATE_RELEASED && r.btnPlay.isEnabled());
		// Registers a 1000 ms clip at the recorded path so the player can prepare and later
		// complete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The create listener collects each new player's shadow, since the dialog's player is not
		// otherwise reachable.
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(sp));
		r.btnPlay.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
		// Two seconds of looper time runs past the clip's 1000 ms end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
		r.btnConfirm.performClick();
		idle();
		// Confirm hands exactly the recorded path to ConfirmHandler and closes the dialog.
		assertEquals(asList(path), got);
		assertFalse(r.isAdded());
	}

	@Test
	public void audioRecordDialogStopsARunningRecordingOnConfirmOrClose() throws Exception {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Util.init(host);
		Field fr = Util.class.getDeclaredField("mediaRecorder");
		fr.setAccessible(true);
		// Round 0 confirms and round 1 cancels, each while a recording is running.
		for (int i = 0; i < 2; i++) {
			AudioRecordDialog r = new AudioRecordDialog();
			r.show(host.getFragmentManager(), "rec");
			idle();
			r.btnRecord.performClick();
			ShadowMediaRecorder rec = shadowOf((MediaRecorder) fr.get(null));
			List<Integer> got = new ArrayList<>();
			// The handler stores the recorder state at the moment the message arrives, which shows
			// whether recording stopped before the confirm message.
			r.ConfirmHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) { got.add(rec.getState()); }
			};
			if (i == 0) r.btnConfirm.performClick(); else r.getDialog().cancel();
			idle();
			// Confirm delivers one message with the recorder already released; cancel delivers
			// none, but the recorder is still released.
			assertEquals(i == 0 ? asList(ShadowMediaRecorder.STATE_RELEASED) : asList(), got);
			assertTrue(rec.getState() == ShadowMediaRecorder.STATE_RELEASED && !r.isAdded());
		}
	}
}
