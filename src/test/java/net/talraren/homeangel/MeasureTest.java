/*
 * Tests the page's measurement call. callMeasure records a log_jump row on the server and, when
 * the MJ activity is registered, starts it with the row's json in the jumpdata extra. Readings
 * come back as "MjHcMessage" broadcasts, which the app writes into page fields by script;
 * TabWebView.js captures those scripts. open, measure and answer are used in that order, and
 * App.LogJumpId carries the current row id between them.
 */
package net.talraren.homeangel;

import android.content.*;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static net.talraren.homeangel.AppTests.*;
import static net.talraren.homeangel.PageCallsTest.*;
import static net.talraren.homeangel.PageCallsTest.TabWebView.js;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TabWebView.class, Analytics.class, Media.class})
public class MeasureTest
{
	// Whether this component is registered with the package manager decides the installed and
	// not-installed paths.
	static final ComponentName MJ = new ComponentName("com.inventec.hc", "com.inventec.hc.ui.activity.MainActivityNew");

	private static AdvancedActivity open(boolean installed) throws Exception {
		AdvancedActivity a = start("1");
		if (installed) shadowOf(a.getPackageManager()).addActivityIfNotPresent(MJ);
		while (shadowOf(a).getNextStartedActivity() != null) ;
		js.clear();
		return a;
	}

	private static String measure(AdvancedActivity a, String type, String client, boolean installed) throws Exception {
		// Cleared so that waitFor sees the id of this call rather than the previous one.
		App.LogJumpId = "";
		fromPage(() -> { App.WebAppInterface.callMeasure(type, client); return null; });
		waitFor(() -> !App.LogJumpId.isEmpty());
		JSONObject row = logRow(App.LogJumpId);
		assertEquals("1 " + type, row.getString("user_id") + " " + row.getString("type"));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(installed, started != null);
		// Component and extra are joined into one string, so jumpdata must equal the logged row's
		// json exactly.
		if (installed) assertEquals(MJ + row.getString("json"), started.getComponent() + started.getStringExtra("jumpdata"));
		return row.getString("json");
	}

	private static JSONObject logRow(String id) throws Exception {
		JSONArray rows = server.state().getJSONArray("log_jump");
		// Ids are compared as strings because the stored id may be a number or a string.
		for (int i = 0; i < rows.length(); i++) if (id.equals(String.valueOf(rows.getJSONObject(i).get("id")))) return rows.getJSONObject(i);
		throw new AssertionError("no log_jump " + id);
	}

	private static void answer(String type, String key, String json) throws Exception {
		String id = App.LogJumpId;
		Intent i = new Intent("MjHcMessage").putExtra(key, json);
		// Without mJumpType nothing waits for a result. The second test shows that such an answer
		// adds no log_jump post.
		if (type != null) i.putExtra("mJumpType", type);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		idle();
		if (type != null) waitFor(() -> json.equals(logRow(id).optString("result")));
	}

	@Test
	public void measuresAndFillsThePage() throws Exception {
		AdvancedActivity a = open(true);
		assertTrue(measure(a, "0", "王小明", true).contains("mJumpType:\"0\""));
		String id = App.LogJumpId, bp = "{\"mesurePresureTime\":\"1\",\"highPresure\":\"131\",\"lowPresure\":\"84\",\"heartRate\":\"72\"}";
		answer("0", "j21BloodPressure", bp);
		assertTrue(js.containsAll(List.of("$('#bp1').val(\"131\")", "$('#bp2').val(\"84\")", "$('#hb').val(\"72\")")));
		assertTrue(measure(a, "1", "", true).contains("realName:\"家天使用戶\""));
		answer("1", "c21Glucose", "{\"mesureGlucoseTime\":\"1\",\"timeslot\":\"飯前\",\"bloodGlucose\":\"105\"}");
		assertTrue(js.containsAll(List.of("$('#bs_type').val(\"飯前\")", "$('#bs').val(\"105\")")));
		measure(a, "2", "陳大華", true);
		answer("2", "c21Cholesterol", "{\"mesureLipidTime\":\"1\",\"cholesterol\":\"180\"}");
		assertTrue(js.contains("$('#ch').val(\"180\")"));
		// Later measurements leave the first row's result unchanged.
		assertEquals(bp, logRow(id).getString("result"));
	}

	@Test
	public void absentAppClientFormsAndAnswerWithoutType() throws Exception {
		AdvancedActivity a = open(false);
		String ecg = measure(a, "4", "123", false);
		// A numeric client is zero-padded: "123" becomes uid "0000123", with an empty doMainName.
		assertTrue(ecg, ecg.contains("uid:\"0000123\"") && ecg.contains("realName:\"家天使用戶\"") && ecg.contains("doMainName:\"\""));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("尚未安裝全家寶App程式"));
		String id = App.LogJumpId;
		answer(null, "q21ECG", "{\"ecgstartTime\":\"1\"}");
		answer("4", "q21ECG", "{\"ecgstartTime\":\"2\"}");
		String posts = server.state().getJSONObject("posts").getJSONArray("/homeangel/public/public/log_jump/").toString();
		// split with limit -1 keeps trailing pieces, so a length of 2 means exactly one post
		// carries this id.
		assertEquals(2, posts.split("\"id\":\"" + id + "\"", -1).length);
		// The ECG answer writes no page fields.
		assertTrue(js.isEmpty());
		String linked = measure(a, "3", ",client_id,9", false);
		// A client starting with a comma becomes doMainName: the server host followed by that
		// client text.
		assertTrue(linked, linked.contains("doMainName:\"" + server.host() + ",client_id,9\"") && linked.contains("realName:\"家天使用戶\""));
		answer("3", "c21Uricacid", "{\"mesureuricacidTime\":\"1\",\"uricacid\":\"6.1\"}");
		assertEquals(List.of("$('#ua').val(\"6.1\")"), js);
	}
}
