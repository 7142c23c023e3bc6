// Stand-in for Nammu's Nammu: checks runtime permissions and requests them, calling back the PermissionCallback with the result.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class Nammu {

	private static final int REQUEST_CODE_BASE = 0x4E00;

	private static Context context;
	private static int nextRequest;
	private static final Map<Integer, PermissionCallback> callbacks = new HashMap<>();

	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	public static boolean checkPermission(String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
		askForPermission(activity, new String[]{permission}, callback);
	}

	public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
		boolean granted = true;
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) granted = false;
		}
		if (granted) {
			callback.permissionGranted();
			return;
		}
		int requestCode = REQUEST_CODE_BASE + (nextRequest++ & 0xFF);
		callbacks.put(requestCode, callback);
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback = callbacks.remove(requestCode);
		if (callback == null) return;
		boolean granted = grantResults.length > 0;
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) granted = false;
		}
		if (granted) callback.permissionGranted();
		else callback.permissionRefused();
	}
}
