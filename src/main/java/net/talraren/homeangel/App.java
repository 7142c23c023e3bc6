/*
 * Holds the app's process-wide state in static fields, along with the helpers that act on it:
 * server hosts and endpoint paths, the remote config table, the signed-in user's profile, and
 * helpers for schedules, orders, notifications and permissions. init reads the stored host, points
 * both server fields and DataSync's paths at it, loads an item table from assets, then fetches the
 * remote config and compares versions. Until getConfigJSON succeeds, checkVersion and every
 * getConfig reader see an empty table. setUserId switches between login and logout: it stores the
 * id, then either clears session state and resets the UI on the main thread, or registers the
 * device and starts a sync whose handler refreshes the profile and reloads the web views. Role
 * checks, sync rules and action-bar styling all branch on UserRole, which updateProfile fills from
 * the local user record.
 */
package net.talraren.homeangel;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eclipse.DB;
import eclipse.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class App
{
	/**
	 * Field named after its type; setUserId calls reloadAll on it after a login sync, so it must
	 * be assigned before a login happens.
	 */
	public static WebAppInterface WebAppInterface;
	/**
	 * setUserId calls this reference on both the login and logout paths, so it must be set before
	 * setUserId runs.
	 */
	public static AdvancedActivity AdvancedActivity;
	/**
	 * Parsed config.json, replaced wholesale by getConfigJSON rather than merged; updateProfile
	 * reads some entries (role2_title, vendor_title) as nested Hashtables.
	 */
	public static Hashtable Config = new Hashtable();
	public static Object SyncToken;
	public static boolean SocialDone;	// set with SyncToken's notify, so socialLogin waits only for a result still to come
	/**
	 * addSchedule sets this only when it inserts, removeSchedule sets it on every call, and
	 * nothing in this class clears it.
	 */
	public static boolean ScheduleModify;
	/**
	 * init rebuilds this from the stored host; updateProfile prefixes relative photo paths with
	 * it.
	 */
	public static String URL_BASE = "https://app.homecare.example/homeangel/";
	public static String URL_ECPAY_BASE = "https://payment.ecpay.com.tw/";
	public static String URL_ECPAY_BASE_TEST = "https://payment-stage.ecpay.com.tw/";
	public static String URL_ECPAY_RESULT = "https://payment.ecpay.com.tw/bank/PaymentCenter/";
	public static String URL_ECPAY_RESULT_TEST = "https://payment-stage.ecpay.com.tw/bank/PaymentCenter/";
	public static String URL_ECPAY_RESULT2 = "https://payment.ecpay.com.tw/SP/SPCheckOutToRetainPayment";
	public static String URL_ECPAY_RESULT2_TEST = "https://payment-stage.ecpay.com.tw/SP/SPCheckOutToRetainPayment";
	/**
	 * init overwrites both server fields with the same stored host, so admin and app requests go
	 * to one server.
	 */
	public static String SERVER_ADMIN = "app.homecare.example";
	public static String SERVER_APP = "app.homecare.example";
	public static boolean IsFirstRun;
	public static boolean IsLogin;
	public static String AF_PID = "";
	public static String AF_C = "";
	public static boolean USE_CAMERA = true;
	public static String LogJumpId = "";
	
	/**
	 * getAppURL and getAdminURL append these paths straight after the host with no separator, so
	 * each one must begin with a slash.
	 */
	public static String URI_GET_SCHEDULE = "/homeangel_admin/public/app/get_schedule/";
	public static String URI_PUT_SCHEDULE = "/homeangel_admin/public/app/put_schedule/";
	public static String URI_PUT_DEVICE = "/homeangel_admin/public/app/put_device/";
	public static String URI_NOTIFY = "/homeangel_admin/public/app/notify/";
	public static String URI_LOG_JUMP = "/homeangel/public/public/log_jump/";
	public static String URI_CONFIG_JSON = "/homeangel/config.json";
	public static String URI_MESSAGE_UPLOAD = "/homeangel/public/message/upload/";
	/**
	 * Holds a %s placeholder that must be filled by String.format before the path is used.
	 */
	public static String URI_VIEW_ORDER = "/homeangel/public/order/view/%s/";
	public static String URI_SEND_SMS = "/homeangel/public/public/send_sms/";

	// Social Login
	public static String SocialType = "";
	public static String SocialToken = "";
	public static String SocialUserId = "";
	public static String SocialEmail = "";
	
	// ECPay
	public static String CLOSE_ECPAY = "關閉付款";

	/**
	 * init replaces this with the table parsed from the item_csv.txt asset.
	 */
	public static Hashtable ItemCSV = new Hashtable();

	// UserProfile
	public static String UserToken = "";
	/**
	 * Profile fields start empty; an empty UserId is how checkUserId and syncTableData tell that
	 * no one is logged in.
	 */
	public static String UserEmail = "";
	public static String UserRole = "";
	/**
	 * updateProfile falls back to "cg" when the user record has no role2 value.
	 */
	public static String UserRole2 = "";
	public static String UserAccess = "";
	public static String UserVendor = "";
	public static String UserName = "";
	public static String UserId = "";		
	
	/**
	 * May be null; putDevice then leaves device_token out of the request.
	 */
	public static String DeviceToken;
	public static String TITLE = "家天使";
	public static String BUTTON_TEXT_COLOR = "#0000EE";
	
	// -----------------------------------------------	
	public static void init()
	{		
		// IsFirstRun is captured before any other setup step.
		IsFirstRun = Util.isAppFirstRun();
		TITLE = "家天使";	
		// Every server URL below is derived from this single stored host, with a fallback default
		// when none is stored.
		String host = Util.getAppConfigString("server_host", "app.homecare.example");
		SERVER_APP = host;
		SERVER_ADMIN = host;
		
		DataSync.SERVER = host;
		URL_BASE = "https://" + host + "/homeangel/";
		DataSync.SYNC_GET_URI = "/homeangel_admin/public/sync/get/";
		DataSync.SYNC_PUT_URI = "/homeangel_admin/public/sync/put/";
		DataSync.SYNC_DEL_URI = "/homeangel_admin/public/sync/del/";
		DataSync.SYNC_SCHEMA_URI = "/homeangel_admin/public/sync/schema/";
		ItemCSV = Util.hashFromAsset("item_csv.txt");
		Util.log("ItemCSV");
		Util.log(ItemCSV);
		
		// getConfigJSON must run before checkVersion, which reads Config; if the fetch fails,
		// Config keeps its previous contents.
		getConfigJSON();
		checkVersion();
	}
	// -----------------------------------------------
	public static void checkVersion()
	{
		// Prompts only when the server's version code is strictly greater than the installed one,
		// e.g. 42 against 41; equal codes show nothing.
		String version_code = (String)Config.get("version_code");
		String version_android = (String)Config.get("version_android");
		if(version_android==null) {
			// version_android is the dialog text, so an absent entry becomes an empty message
			// rather than null.
			version_android = "";
		}
		if(Util.parseInt(version_code) > Util.getVersionCode()) {
			Util.showConfirm(version_android, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs only when the user confirms the dialog.
					Util.openPlayStroe();
				}
			});
		}	
	}
	// -----------------------------------------------	
	public static String getAppURL(String uri) {
		if(uri.isEmpty()) {
			return "https://" + SERVER_APP;
		}
		
		String url = "https://" + SERVER_APP + uri;
		return url;
	}
	// -----------------------------------------------	
	public static String getAdminURL(String uri) {
		// Same rules as getAppURL, but built on SERVER_ADMIN.
		if(uri.isEmpty()) {
			return "https://" + SERVER_ADMIN;
		}
		
		String url = "https://" + SERVER_ADMIN + uri;			
		return url;
	}	
	// -----------------------------------------------
	public static boolean getConfigJSON()
	{
		Util.log("getConfigJSON");
		// When offline, returns false without touching Config.
		if(Util.isConnect()==false) {
			return false;
		}

		String url = getAppURL(URI_CONFIG_JSON);
		Util.log(url);
		// A null or empty response body counts as failure and leaves Config unchanged.
		String json = Util.getURL(url);
		if(json==null || json.isEmpty()) {
			return false;
		}
		
		// If parsing yields null, Config is reset to an empty table so that later containsKey
		// calls never run on null.
		Config = Util.toHashtable(Util.toJSONObject(json));
		if(Config==null) {
			Config = new Hashtable();
			return false;
		}
		Util.log(Config);
		
		return true;
	}
	// -----------------------------------------------
	public static String getConfig(String key, String defaultValue) {
		// A missing key returns defaultValue; a present value comes back through toString, so
		// nested tables return their string form.
		if(Config.containsKey(key)==false) {
			return defaultValue;
		}
		// Hashtable cannot hold null values, so a key that passed containsKey always has a
		// non-null value here.
		return Config.get(key).toString();
	}
	// -----------------------------------------------
	public static String getConfig(String key) {
		return getConfig(key, "");
	}
	// -----------------------------------------------
	public static int getConfigInt(String key, int defaultValue) {
		if(Config.containsKey(key)==false) {
			return defaultValue;
		}
		// For a present key, defaultValue is also passed on to Util.parseInt along with the stored
		// text.
		return Util.parseInt(Config.get(key).toString(), defaultValue);
	}	
	// -----------------------------------------------
	public static int getConfigInt(String key) {
		return getConfigInt(key, 0);
	}	
	// -----------------------------------------------
	public static void putDevice()
	{			
		Util.log("putDevice");
		// Registration is skipped entirely when there is no connection.
		if(Util.isConnect()==false) {
			return;
		}
		
		Hashtable h = new Hashtable();
		h.put("platform", "Android");
		h.put("version", Build.VERSION.RELEASE);
		h.put("manufacturer", Build.MANUFACTURER);
		h.put("model", Build.MODEL);		
		h.put("language", Util.getLocaleLanguage());
		h.put("device_id", Util.getDeviceId());
		// Hashtable.put throws on null values, so the token is added only once it has been set.
		if(DeviceToken!=null) {
			h.put("device_token", DeviceToken);
		}
		h.put("app_ver", Util.getVersionName());
		// user_id comes from persistent app config, not the UserId field; setUserId writes that
		// config before calling putDevice, so the two agree at login.
		h.put("user_id", Util.getAppConfigString("user_id", "0"));
		
		Util.log(h);
		String url = getAdminURL(URI_PUT_DEVICE);
		Util.log(url);
		String json = Util.getURL(url, h);
	}	
	// -----------------------------------------------
	public static void addSchedule(Date date)
	{
		// Each slot lasts one hour: the start is the given time unchanged and the end is one hour
		// later, e.g. 09:00 to 10:00.
		Date date_start = Util.addDate(date, Calendar.HOUR_OF_DAY, 0);
		Date date_end = Util.addDate(date, Calendar.HOUR_OF_DAY, 1);
		Hashtable h = new Hashtable();
		h.put("user_id", UserId);
		h.put("date_start", Util.getDateFormat(date_start, "yyyy-MM-dd HH:mm:ss"));
		h.put("date_end", Util.getDateFormat(date_end, "yyyy-MM-dd HH:mm:ss"));
		// Guards against duplicates: the same user, start and end triple is inserted once.
		// order_id is added only after the check, so an existing slot matches whatever order it
		// holds.
		if(DB.checkExists("schedule", h)==false) {
			ScheduleModify = true;
			// "0" marks a slot not tied to any order; resetScheduleOrderId writes the same value.
			h.put("order_id", "0");
			Util.log(h);
			DataSync.insertRecord("schedule", h);
		}
	}
	// -----------------------------------------------
	public static void removeSchedule(Date date)
	{
		// The flag is raised before the lookup, so it is set even when no matching slot exists.
		ScheduleModify = true;
		Date date_start = Util.addDate(date, Calendar.HOUR_OF_DAY, 0);
		Date date_end = Util.addDate(date, Calendar.HOUR_OF_DAY, 1);
		Hashtable h = new Hashtable();
		h.put("user_id", UserId);
		h.put("date_start", Util.getDateFormat(date_start, "yyyy-MM-dd HH:mm:ss"));
		h.put("date_end", Util.getDateFormat(date_end, "yyyy-MM-dd HH:mm:ss"));
		Util.log(h);
		// Looks up the row by the same triple addSchedule writes, then hands the whole row to
		// DataSync for deletion.
		Hashtable record = DB.getRecord("schedule", h);
		if(record!=null) {
			DataSync.deleteRecord("schedule", record);
		}
	}
	// -----------------------------------------------	
	public static void updateLastSync(String table_name)
	{
		// The sync table holds one last_sync stamp per table_name; this sets it to the current
		// time.
		String sql = String.format("UPDATE sync SET last_sync='%s' WHERE table_name='%s'", Util.getNow(), table_name);
		DB.exec(sql);
	}
	// -----------------------------------------------	
	public static String getLastSync(String table_name)
	{
		
		String sql = String.format("SELECT last_sync FROM sync WHERE table_name='%s'", table_name);
		return DB.getOne(sql);
	}	
	// -----------------------------------------------
	public static boolean checkUserId()
	{
		// An empty id means not logged in; the method shows an alert and returns false so callers
		// can stop.
		if(UserId.isEmpty()) {
			Util.showAlert("請先至首頁登入使用者帳號");
			return false;
		}
		return true;
	}
	// -----------------------------------------------
	public static boolean checkUserRole(String role)
	{
		// Requires an exact match. Alert text exists only for "cg" and "user"; any other required
		// role returns false without an alert.
		if(UserRole.equals(role)==false) {
			if(role.equals("cg")) {
				Util.showAlert("只有家天使(照服員)角色可以使用該功能");
			}
			else if(role.equals("user")) {
				Util.showAlert("只有一般客戶可以使用該功能");
			}
			return false;
		}
		
		return true;
	}
	// -----------------------------------------------
	static void showOrderView(Object from, String order_id)
	{
		// Posting with zero delay defers the work until after the caller returns. new Handler()
		// binds to the calling thread's looper, so this must be called on a looper thread.
		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				OrderViewFragment frag = new OrderViewFragment();
				frag.setOrderId(order_id);
				frag.FROM = from;
				// The host type decides the fragment manager; a host that is neither a Fragment
				// nor an AppCompatActivity never shows the dialog.
				if(from instanceof Fragment)
					frag.show(((Fragment) from).getChildFragmentManager(), "");
				else if(from instanceof AppCompatActivity)
					frag.show(((AppCompatActivity) from).getSupportFragmentManager(), "");
			}
		}, 0);		
	}
	// -----------------------------------------------
	public static boolean checkPermission(String permission)
	{
		// Returns true only if the permission is already granted. Otherwise it starts an
		// asynchronous request and returns false at once; the grant callback does nothing, so
		// callers must check again later.
		if(Nammu.checkPermission(permission)==true) {
			return true;
		}

		Nammu.askForPermission(Util.activity, permission, new PermissionCallback() {
			@Override
			public void permissionGranted() {
			}

			@Override
			public void permissionRefused() {
				// Only a refused fine-location permission produces an alert telling the user to
				// enable it in system settings.
				if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
					Util.showAlert("請至系統設定開啟存取位置權限");
				}
			}
		});

		return false;
	}
	// -----------------------------------------------
	public static boolean checkPermission(ArrayList permissions)
	{
		// Converts the list to an array and defers to the array overload.
		String [] arr = (String [])permissions.toArray(new String[permissions.size()]);
		return checkPermission(arr);
	}
	// -----------------------------------------------
	public static boolean checkPermission(String [] permissions)
	{
		// Collects only the permissions not yet granted, so they can be requested together in one
		// prompt; an empty or fully granted input returns true.
		ArrayList list = new ArrayList();
		for(int i=0; i<permissions.length; i++) {
			String permission = permissions[i];
			if(Nammu.checkPermission(permission)==false) {
				list.add(permission);
			}
		}
		
		if(list.size()==0) {
			return true;
		}
		
		String [] permissions2 = (String [])list.toArray(new String[list.size()]);
		Nammu.askForPermission(Util.activity, permissions2, new PermissionCallback() {
			@Override
			public void permissionGranted() {
			}

			@Override
			public void permissionRefused() {

			}
		});
		
		return false;
	}
	// -----------------------------------------------
	public static boolean syncTableData(boolean show_message, Handler handler)
	{
		// A sync starts only with a connection and a logged-in user; false means nothing was
		// started.
		if(Util.isConnect()==true) {
			Util.log("syncTableData: isConnect");
		} else {
			Util.log("syncTableData: No Connect");
			return false;
		}
		
		if(UserId.isEmpty()) {
			return false;
		}
		
		String credential = String.format("user_id=%s", UserId);
		// Rules filter each table to the current user: everyone gets their own user row, and
		// caregivers ("cg") also get orders, sub-orders, signatures and schedules keyed to their
		// id.
		DataSync.addRule("user", "id=" + UserId);
		if(UserRole.equals("cg")) {
			DataSync.addPutRule("offline_sign", "user_id=" + UserId);
			DataSync.addRule("order", "cg_id=" + UserId);
			DataSync.addRule("order_sub", "cg_id=" + UserId);
			DataSync.addRule("sign", "user_id=" + UserId);
			DataSync.addRule("schedule", "user_id=" + UserId);
		}
		// The user table is added to AlwaysSync on every call.
		DataSync.AlwaysSync.add("user");
		// The handler is passed through unchanged; setUserId depends on it to continue with its
		// post-login work.
		DataSync.syncTableData(1, show_message, handler);
		return true;
	}	
	// -----------------------------------------------
	public static void setOrderStatus(String order_id, String status)
	{
		// status is inserted unquoted, so it must be numeric text; the table name is bracketed
		// because ORDER is an SQL keyword.
		String sql = String.format("UPDATE [order] SET status=%s,updated_at='%s' WHERE id=%s", status, Util.getNow(), order_id);
		DB.exec(sql);
	}
	// -----------------------------------------------
	public static void resetScheduleOrderId(String order_id)
	{
		// Frees every slot booked to the order by setting order_id to 0, the same marker
		// addSchedule uses for open slots.
		String sql = String.format("UPDATE [schedule] SET order_id=0,updated_at='%s' WHERE order_id=%s", Util.getNow(), order_id);
		DB.exec(sql);
	}
	// -----------------------------------------------
	public static String getServiceTimeRange(String date_start, String date_end)
	{
		String result;
		// On the same day the result is "<day> HH:mm-HH:mm", e.g. 09:00 and 11:30 give "<day>
		// 09:00-11:30"; across days both sides carry full date and time.
		if(Util.isSameDay(date_start, date_end)) {
			result = String.format("%s %s-%s", Util.getDatePart(date_start), Util.getDateFormat(date_start, "HH:mm"), Util.getDateFormat(date_end, "HH:mm"));
		} else {
			result = String.format("%s-%s", Util.getDateFormat(date_start, "yyyy-MM-dd HH:mm"), Util.getDateFormat(date_end, "yyyy-MM-dd HH:mm"));
		}
		return result;
	}
	// -----------------------------------------------
	public static boolean notify(String user_id, String message) {
		// Returns true whenever the request was sent while connected, whatever the server replies.
		if(Util.isConnect()==false) {
			return false;
		}
		
		Hashtable h = new Hashtable();
		h.put("user_id", user_id);
		h.put("message", message);
		
		String url = getAdminURL(URI_NOTIFY);
		Util.log(url);
		String json = Util.getURL(url, h);	
		return true;
	}
	// -----------------------------------------------
	public static boolean notify(String user_id, String type, String message, String url, String sync) {
		// A null or empty user_id returns false with no request; otherwise the four fields are
		// packed into a JSON string that becomes the message.
		if(user_id==null || user_id.isEmpty()) {
			return false;
		}		
				
		Hashtable h = new Hashtable();
		h.put("type", type);
		h.put("message", message);
		h.put("url", url);
		h.put("sync", sync);
		return notify(user_id, Util.toJSONString(h));
	}	
	// -----------------------------------------------
	public static void updateProfile()
	{	
		// Reads the local user row for UserId; if the row is absent, for example before the first
		// sync, nothing changes.
		Hashtable user = DB.getRecord("user", "id", UserId);
		if(user!=null) {
			UserRole = (String)user.get("role");
			UserRole2 = (String)user.get("role2");
			UserAccess = (String)user.get("access");
			UserVendor = (String)user.get("vendor");
			if(UserRole2==null) {
				UserRole2 = "cg";
			}
			Util.log("UserRole:" + UserRole);
			Util.log("UserRole2:" + UserRole2);
			Util.log("UserAccess:" + UserAccess);
			
			String photo = (String)user.get("photo");
			// Relative upload paths become absolute, e.g. "upload/a.jpg" becomes URL_BASE +
			// "upload/a.jpg"; other values pass through unchanged.
			if(photo.startsWith("upload/")) {
				photo = URL_BASE + photo;
			}
			String name = (String)user.get("name");
			String role = (String)user.get("role");
			// The value passed in the email slot is the role's display name from getRoleName, and
			// that is what the drawer shows.
			String email = getRoleName((String)user.get("role"));
			updateProfile(name, email, photo);
			
			// Requests location for caregivers, and storage plus camera when USE_CAMERA is set,
			// all as one batch.
			ArrayList permissions = new ArrayList();
			if(role.equals("cg")==true) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if(USE_CAMERA==true) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				permissions.add(Manifest.permission.CAMERA);
			}
			checkPermission(permissions);
		}	
	}	
	// -----------------------------------------------
	public static void updateProfile(final String name, final String email, final String photo)
	{
		// The work is posted to the main looper because it touches views, and this method may be
		// called from the sync handler's thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Does nothing unless the current activity is an AdvancedActivity.
				if(Util.activity instanceof AdvancedActivity) {
					AdvancedActivity activity = (AdvancedActivity)Util.activity;
					// This default color applies to "user" and unknown roles; "cg" replaces it.
					int color = Color.parseColor("#DF4510");
					if(UserRole.equals("cg")) {
						String title2 = "";
						// The role2_title map supplies a suffix, giving "TITLE (suffix)"; a
						// missing map or key leaves the plain TITLE.
						Hashtable data = (Hashtable)App.Config.get("role2_title");
						if(data!=null && data.containsKey(App.UserRole2)) {
							title2 = (String)data.get(App.UserRole2);
						}
						if(title2.isEmpty()) {
							title2 = App.TITLE;
						} else {
							title2 = String.format("%s (%s)", App.TITLE, title2);
						}
						activity.getSupportActionBar().setTitle(title2);
						color = Color.parseColor("#076D77");
					}
					else if(UserRole.equals("user")) {
						if(App.UserVendor!=null) {
							String title2 = "家天使 (客戶)";
							// Unlike role2_title, a vendor_title entry replaces the whole title
							// instead of adding a suffix.
							Hashtable data = (Hashtable)App.Config.get("vendor_title");
							if(data!=null && data.containsKey(App.UserVendor)) {
								title2 = (String)data.get(App.UserVendor);
							}
							activity.getSupportActionBar().setTitle(title2);
						} else {
							activity.getSupportActionBar().setTitle(App.TITLE + " (客戶)");
						}
						color = Color.parseColor("#DF4510");
					} else {
						activity.getSupportActionBar().setTitle(App.TITLE);
					}
					activity.updateProfile(name, email, photo);
					activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
					// On Lollipop and later, the status bar takes the same color; the two flag
					// changes are needed for setStatusBarColor to take effect.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Window window = activity.getWindow();
						window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						window.setStatusBarColor(color);
					}
				}				
			}
		});
	}		
	// -----------------------------------------------
	public static String getRoleName(String role)
	{
		// Unknown roles map to an empty string.
		String role_name = "";
		if(role.equals("user")==true) {
			role_name = "一般客戶";
		}
		if(role.equals("cg")==true) {
			role_name = "家天使";
		}
		return role_name;
	} 
	// -----------------------------------------------
	public static String getOrderSubId(String order_id, String date)
	{
		// Returns the id of the order's sub-order on the given date, as DB.getOne reports it.
		String sql = String.format("SELECT id FROM order_sub WHERE order_id=%s AND date='%s'", order_id, date);
		return DB.getOne(sql);		
	}
	// -----------------------------------------------
	public static void setUserId(final String user_id)
	{		
		// The id is stored in memory and in persistent config before branching; an empty string
		// means logout.
		UserId = user_id;
		Util.setAppConfigString("user_id", user_id);
		// The web view is sent home on both the login and logout paths.
		AdvancedActivity.setWebViewHome();

		if(UserId.isEmpty()) {
			Util.showToast("已成功登出");
			UserRole = "";
			IsLogin = false;
			AdvancedActivity.setAuthorizationToken("");
			// Blanks the session cookie so the server no longer sees the old session.
			Util.setCookie(App.SERVER_APP, "PHPSESSID", "");
			AdvancedActivity.clearAll();
			
			// The UI reset runs on the main thread: first tab, first page, and a placeholder
			// profile.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AdvancedActivity.mTabLayout_2.setCurrentTab(0);
					AdvancedActivity.mViewPager.setCurrentItem(0);
					App.updateProfile("尚未登入", "", ""); 
				}
			});
		} else {
			// Login order matters: token first, then device registration, then the sync. The
			// profile refresh and web reload wait for the sync handler so that they read the
			// freshly synced user row.
			IsLogin = true;
			// authorization token is md5(user_id)
			AdvancedActivity.setAuthorizationToken(Util.md5(user_id));
			putDevice();
			// new Handler() binds to the calling thread's looper, so a login must come from a
			// looper thread.
			syncTableData(false, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					App.updateProfile();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							WebAppInterface.reloadAll();
						}
					});
				}
			});
		}  	
	}
	// -----------------------------------------------
	public static String processServiceMessage(String message, String type, String url, String sync)
	{	
		// Saves the latest message as JSON in app config, overwriting the previous one, and raises
		// the badge counter for its type; "silent" and unknown types are only saved. For example,
		// two "order" messages take badge_order from 0 to 2.
		Util.log("processServiceMessage");
		Hashtable h = new Hashtable();
		h.put("message", message);
		h.put("type", type);
		h.put("url", url);
		h.put("sync", sync);
		String message_json = Util.toJSONString(h);
		Util.log("message_json:" + message_json);
		Util.setAppConfigString("message_json", message_json);
		if(type.equals("silent")==true) {
		}
		else if(type.equals("request")==true) {
			int badge_request = Util.getAppConfigInt("badge_request", 0);
			Util.setAppConfigInt("badge_request", badge_request + 1);
		}
		else if(type.equals("order")==true) {
			Util.setAppConfigInt("badge_order", Util.getAppConfigInt("badge_order", 0) + 1);
		}
		else if(type.equals("message")==true) {
			Util.setAppConfigInt("badge_message", Util.getAppConfigInt("badge_message", 0) + 1);
		}
		else if(type.equals("notify")==true) {
			Util.setAppConfigInt("badge_notify", Util.getAppConfigInt("badge_notify", 0) + 1);
		}
		return message_json;
	}
	// -----------------------------------------------
	public static void upgradeDatabaseSchema()
	{
		// Adds the offline_sign columns and the user vendor and role2 columns; updateProfile reads
		// the latter two.
		String sql = "ALTER TABLE offline_sign ADD COLUMN type INTEGER";
		DB.exec(sql);
		sql = "ALTER TABLE offline_sign ADD COLUMN content TEXT";
		DB.exec(sql);
		sql = "ALTER TABLE [user] ADD COLUMN vendor TEXT";
		DB.exec(sql);
		sql = "ALTER TABLE [user] ADD COLUMN role2 TEXT";
		DB.exec(sql);		
	}
	// -----------------------------------------------
	public static File getOutputMediaFile() {
		// Only continue when the external storage is mounted
		String state = Environment.getExternalStorageState();
		// Returns null when external storage is not mounted, so callers must check the result.
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			return null;
		}

		// Targets the public DCIM/Camera folder and creates it when missing.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "Camera");

		// Create the storage directory if it does not exist
		if (mediaStorageDir.exists() == false) {
			mediaStorageDir.mkdirs();
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Only builds the path and does not create the file; the name carries the local time to
		// the second, so calls within the same second return the same path.
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
				"VID_" + timeStamp + ".mp4");
		return mediaFile;
	}
}
