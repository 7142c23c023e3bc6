/*
 * Exercises Util's helpers for dates, JSON conversion, string splitting, HTTP calls and copying
 * the bundled database, all under Robolectric. setUp initialises Util with a fresh activity and
 * blanks AUTHORIZATION. tearDown blanks AUTHORIZATION again and closes DB, so neither a login nor
 * an open database carries into the next test. The HTTP test talks to the server from
 * ServerStandIn and reads back that server's recorded state to confirm what was actually sent. Its
 * failure cases check that the helpers return an empty string rather than throwing.
 */
package eclipse;

import androidx.appcompat.app.AppCompatActivity;

import net.talraren.homeangel.R;
import net.talraren.homeangel.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import static eclipse.DBTest.h;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private AppCompatActivity a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Util.init(a);
		Util.AUTHORIZATION = "";
	}

	@After
	public void tearDown() {
		Util.AUTHORIZATION = "";
		DB.close();
	}

	@Test
	public void datesAreLocalWithMonthFromOne() throws Exception {
		// Switches the default zone and locale and restores both in finally, so any helper that
		// depends on the defaults is exercised away from the usual setup.
		TimeZone tz = TimeZone.getDefault();
		Locale loc = Locale.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
			Locale.setDefault(new Locale("ar", "EG"));
			// This reference parser is pinned to Taipei and Locale.US, so the parsed text lands
			// within 5 seconds of the real clock only if getNow used local wall time.
			SimpleDateFormat taipei = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			taipei.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
			String now = Util.getNow();
			assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertTrue(Math.abs(taipei.parse(now).getTime() - System.currentTimeMillis()) < 5000);
			assertEquals(now.substring(0, 10), Util.getToday());
			// Months count from one: getDate(2024, 1, 5) must mean 5 January, not the February
			// that Calendar's zero-based months would give.
			Date d = Util.getDate(2024, 1, 5);
			assertEquals("2024-01-05 00:00:00", Util.getDateFormat(d, "yyyy-MM-dd HH:mm:ss"));
			// Both argument orders are accepted: (Date, pattern) and (pattern, Date).
			assertEquals("2024-01-05 00:00:00", Util.getDateFormat(Util.FORMAT_DATETIME, d));
			assertEquals("14:05", Util.getDateFormat("2024-03-09 14:05:00", "HH:mm"));
			assertEquals("2024/03/09", Util.getDateFormat("2024-03-09", "yyyy/MM/dd"));
			// Empty or null input yields an empty string instead of an exception.
			assertEquals("", Util.getDateFormat("", "HH:mm"));
			assertEquals("", Util.getDateFormat((String) null, "HH:mm"));
		} finally {
			TimeZone.setDefault(tz);
			Locale.setDefault(loc);
		}
	}

	@Test
	public void jsonConversionsAndSplits() throws Exception {
		// Scalars come back as strings, objects as Hashtables and arrays as ArrayLists; the JSON
		// null under "n" is left out entirely, since the expected table has no "n".
		Hashtable x = Util.toHashtable(new JSONObject("{\"a\":1,\"b\":{\"c\":[2.5,{\"d\":true},[\"e\"]]},\"n\":null}"));
		Hashtable b = new Hashtable();
		b.put("c", new ArrayList(Arrays.asList("2.5", h("d", "true"), new ArrayList(Arrays.asList("e")))));
		Hashtable expect = h("a", "1");
		expect.put("b", b);
		assertEquals(expect, x);
		assertEquals(Arrays.asList(h("id", "3"), "x"), Util.toArrayList(new JSONArray("[{\"id\":3},\"x\"]")));
		// Malformed or null input yields null.
		assertNull(Util.toJSONObject("{bad"));
		assertNull(Util.toJSONObject(null));
		assertNull(Util.toHashtable(null));
		// Items are joined with commas, and a null element is written as "null".
		assertEquals("1,b,null", Util.join(new ArrayList(Arrays.asList(1, "b", null))));
		// The second argument is a regex separator, so "\\d+" splits on runs of digits.
		assertEquals(Arrays.asList("a", "b", "c"), Util.toArrayList("a1b22c", "\\d+"));
		// Trailing empty pieces are dropped while inner ones are kept, matching String.split.
		assertEquals(Arrays.asList("x", "", "y"), Util.toArrayList("x||y||", "\\|"));
		// The list must be mutable, because remove is called on it.
		ArrayList l = Util.toArrayList("p,q");
		l.remove("p");
		assertEquals(Arrays.asList("q"), l);
	}

	@Test
	public void httpHelpersAgainstServer() throws Exception {
		ServerStandIn s = ServerStandIn.start();
		String http = "http://" + s.httpHost();
		assertNotNull(Util.toJSONObject(Util.getURL("https://" + s.host() + "/homeangel/config.json")));
		// The nanoTime tag makes this run's log entry findable among the others on the server.
		String tag = "u" + System.nanoTime();
		// The JSON value holds a space, '&', '=' and non-ASCII text, so an exact match on the
		// server shows the parameters were encoded intact; the returned text is the new row's id.
		String id = Util.getURL(http + "/homeangel/public/public/log_jump/", h("user_id", tag, "type", "1", "json", "{\"a\":\"b c&d=家\"}"));
		JSONArray logs = s.state().getJSONArray("log_jump");
		JSONObject log = null;
		for (int i = 0; i < logs.length(); i++) if (logs.getJSONObject(i).getString("user_id").equals(tag)) log = logs.getJSONObject(i);
		assertEquals(tag + "|" + id + "|{\"a\":\"b c&d=家\"}", log.getString("user_id") + "|" + log.getInt("id") + "|" + log.getString("json"));
		// The raw body is posted as is; the reply is a JSON array holding a rows array for each
		// requested table.
		String rows = Util.httpPost(http + "/homeangel_admin/public/sync/get/", "[{\"table\":\"user\",\"rule\":\"id=1\",\"last_sync\":\"1970-01-01 00:00:00\"}]");
		assertEquals("王小明", new JSONArray(rows).getJSONObject(0).getJSONArray("rows").getJSONObject(0).getString("name"));
		File f = new File(a.getCacheDir(), tag + ".jpg");
		Files.write(f.toPath(), (tag + "-data").getBytes());
		// The upload returns the stored file's public URL, which is fetched back to compare its
		// bytes.
		String url = Util.uploadFile2(http + "/homeangel/public/message/upload/type,image/", f.getPath());
		assertTrue(url, url.startsWith(http + "/homeangel/uploads/") && url.endsWith(tag + ".jpg"));
		assertEquals(tag + "-data", Util.getURL(url));
		String ds = http + "/dsapp/public/datasync/upload/";
		// Before DataSync.login the datasync upload yields an empty string, and after the login
		// below the same call yields "1".
		assertEquals("", Util.uploadFile2(ds, f.getPath(), h("path", "t/" + tag + ".jpg")));
		// Points DataSync at the same server over plain HTTP before logging in.
		DataSync.SERVER = s.httpHost();
		DataSync.SSL = DataSync.SUSPEND = false;
		DataSync.EXTRA_PARAMS = "";
		DataSync.setURI("dsapp");
		assertTrue(DataSync.login("demo", "demo"));
		assertEquals("1", Util.uploadFile2(ds, f.getPath(), h("path", "t/" + tag + ".jpg")));
		// A path to a file that does not exist gives an empty string.
		assertEquals("", Util.uploadFile2(ds, f.getPath() + ".none", h("path", "t/x.jpg")));
		// Nothing listens on loopback port 1 and /nowhere/ is unknown to the server, so all three
		// helpers must return an empty string.
		assertEquals("", Util.getURL("http://127.0.0.1:1/"));
		assertEquals("", Util.httpPost(http + "/nowhere/", "[]"));
		assertEquals("", Util.getURL(http + "/nowhere/", h("a", "b")));
	}

	@Test
	public void copyDatabaseKeepsExistingFile() throws Exception {
		// A file already at the target path must survive copyDatabase untouched; only once it is
		// deleted does the copy write the raw resource, which then opens with the expected tables.
		File db = a.getDatabasePath("Database.db");
		db.getParentFile().mkdirs();
		Files.write(db.toPath(), "keep".getBytes());
		Util.copyDatabase(R.raw.homeangel);
		assertEquals("keep", new String(Files.readAllBytes(db.toPath())));
		assertTrue(db.delete());
		Util.copyDatabase(R.raw.homeangel);
		DB.init(a);
		assertTrue(DB.getAllTable().containsAll(Arrays.asList("sync", "user", "order", "order_sub", "sign", "schedule", "offline_sign")));
	}
}
