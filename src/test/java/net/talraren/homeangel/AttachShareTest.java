/*
 * Tests the attachment menu and sharing from the page's JavaScript bridge. For attachments, each
 * choice starts an activity for result or opens a recording dialog; the result file is uploaded to
 * the server, and tab 3 is sent a send_message call with HTML pointing at the uploaded URL. For
 * sharing, the tab snapshot and chart images are written to share.png in the external cache and
 * offered through an ACTION_SEND chooser with a FileProvider Uri. Each test starts from open(),
 * which prepares storage, permissions and the activity queue.
 */
package net.talraren.homeangel;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;

import eclipse.v4.RecordDialog;

import static net.talraren.homeangel.AppTests.*;
import static net.talraren.homeangel.PageCallsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TabWebView.class, Analytics.class, Media.class})
public class AttachShareTest
{
	private AdvancedActivity open() throws Exception {
		// Mounted external storage is needed for the external cache dir that sharing writes to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // roots of an earlier test
		AdvancedActivity a = start("1");
		// Granting RECORD_AUDIO lets the recording dialog open without a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
		while (shadowOf(a).getNextStartedActivity() != null) ;
		return a;
	}

	private static Intent choose(AdvancedActivity a, int item) throws Exception {
		// Opens the attachment menu from the page, checks its four items in order, and taps the
		// one at index item.
		page(() -> App.WebAppInterface.showMenu(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of("拍攝照片", "選取照片", "錄製聲音(30秒)", "拍攝影片(10秒)"), Arrays.asList(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(item);
		idle();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static byte[] image(int w, int h, Bitmap.CompressFormat f) {
		// A blank ARGB bitmap compressed at quality 90, which gives real encoded bytes of a known
		// size.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(f, 90, o);
		return o.toByteArray();
	}

	// the message tab 3 got, checked; returns what the server stored under the URL in it
	private static byte[] sent(String form, String kind) throws Exception {
		idle();
		String js = shadowOf(web(3)).getLastLoadedUrl();
		// The first src attribute in the javascript: URL is the uploaded file's URL; the whole URL
		// must equal the given HTML with that src filled in.
		Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(js);
		m.find();
		assertEquals("javascript:send_message('" + String.format(form, m.group(1)) + "')", js);
		// The stored file name is the last path segment of that URL, and the server's upload log
		// must list it with the expected kind.
		String name = m.group(1).substring(m.group(1).lastIndexOf('/') + 1);
		assertTrue(server.state().getJSONArray("uploads").toString().contains("\"kind\":\"" + kind + "\",\"name\":\"" + name + "\""));
		return Files.readAllBytes(new File(server.data, "uploads/" + name).toPath());
	}

	private static void assertImage(String expected, byte[] b) {
		// Reads the size and MIME type of the encoded image, in the form 720x27 image/jpeg.
		BitmapFactory.Options o = new BitmapFactory.Options();
		BitmapFactory.decodeByteArray(b, 0, b.length, o);
		assertEquals(expected, o.outWidth + "x" + o.outHeight + " " + o.outMimeType);
	}

	@Test
	public void photosFromCameraAndGallery() throws Exception {
		AdvancedActivity a = open();
		Intent cam = choose(a, 0);
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's EXTRA_OUTPUT path starts with /cache/, and that prefix is mapped onto the
		// activity's cache dir.
		Files.write(new File(a.getCacheDir(), out.getPath().replaceFirst("^/cache/", "")).toPath(), image(2400, 90, Bitmap.CompressFormat.JPEG));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		// A 2400x90 photo is scaled to a width of 720 at the same ratio: 90 * 720 / 2400 = 27.
		assertImage("720x27 image/jpeg", sent("<img src=\"%s\"/>", "image"));
		File png = new File(a.getCacheDir(), "picked.png");
		Files.write(png.toPath(), image(300, 200, Bitmap.CompressFormat.PNG));
		shadowOf(a).receiveResult(choose(a, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// A 300x200 PNG from the gallery keeps its size but is sent as JPEG.
		assertImage("300x200 image/jpeg", sent("<img src=\"%s\"/>", "image"));
	}

	@Test
	public void audioAndVideo() throws Exception {
		AdvancedActivity a = open();
		choose(a, 2);
		assertEquals("請注意，目前最長錄製時間為 30 秒", ShadowToast.getTextOfLatestToast());
		androidx.appcompat.app.AlertDialog rec = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Two clicks start recording and then stop it; the bytes are then written to the
		// RecordDialog's OUTPUT_PATH, found by the empty tag.
		rec.findViewById(R.id.btnRecord).performClick();
		rec.findViewById(R.id.btnRecord).performClick();
		byte[] sound = "aac-bytes".getBytes(), movie = "mp4-bytes".getBytes();
		Files.write(new File(((RecordDialog) a.getFragmentManager().findFragmentByTag("")).OUTPUT_PATH).toPath(), sound);
		assertEquals("傳送", rec.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		rec.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Audio and video are uploaded byte for byte, without being re-encoded.
		assertArrayEquals(sound, sent("<audio controls=\"controls\"><source src=\"%s\" type=\"audio/mpeg\" /></audio>", "audio"));
		Intent cap = choose(a, 3);
		// The video capture intent limits recording to 10 seconds, the length shown in the menu
		// item.
		assertEquals(10, cap.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		Uri out = cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), movie);
		shadowOf(a).receiveResult(cap, Activity.RESULT_OK, new Intent().setData(out));
		assertArrayEquals(movie, sent("<video id=\"movie\" width=200 controls><source src=\"%s\" type=\"video/mp4\" /></video>", "video"));
	}

	// the share chooser's Uri is the FileProvider's for share.png in the external cache; returns that file
	private static byte[] shared(AdvancedActivity a) throws Exception {
		// The chooser intent wraps the real ACTION_SEND intent in EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " image/png", send.getAction() + " " + send.getType());
		File png = new File(a.getExternalCacheDir(), "share.png");
		assertEquals(FileProvider.getUriForFile(a, "net.talraren.homeangel.provider", png), send.getParcelableExtra(Intent.EXTRA_STREAM));
		return Files.readAllBytes(png.toPath());
	}

	@Test
	public void shareTabAndChart() throws Exception {
		AdvancedActivity a = open();
		page(() -> App.WebAppInterface.showShareAction("分享"));
		// The tab snapshot has the size of tab 0's WebView.
		assertImage(web(0).getWidth() + "x" + web(0).getHeight() + " image/png", shared(a));
		// The chart arrives as a base64 PNG data URL and is shared at its own 40x30 size.
		String chart = "data:image/png;base64," + Base64.encodeToString(image(40, 30, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
		page(() -> App.WebAppInterface.saveChart(chart));
		assertImage("40x30 image/png", shared(a));
		// For this payload no share activity is started at all.
		page(() -> App.WebAppInterface.saveChart("data:image/png;base64,bm90IGEgcG5n"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
