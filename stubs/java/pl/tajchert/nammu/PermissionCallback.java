// Stand-in for Nammu's PermissionCallback: told whether a permission request was granted or refused.
package pl.tajchert.nammu;

public interface PermissionCallback {
	void permissionGranted();
	void permissionRefused();
}
