// Stand-in for EasyImage's EasyImage: starts the camera or gallery intent and hands the picked image back as a file in the cache dir.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class EasyImage {

	public enum ImageSource { GALLERY, CAMERA_IMAGE }

	public interface Callbacks {
		void onImagePickerError(Exception e, ImageSource source, int type);
		void onImagesPicked(List<File> imageFiles, ImageSource source, int type);
		void onCanceled(ImageSource source, int type);
	}

	private static final int REQ_CAMERA = 7458;
	private static final int REQ_GALLERY = 7459;

	private static File cameraFile;
	private static int lastType;

	private static File newCacheFile(Activity activity) throws IOException {
		File dir = new File(activity.getCacheDir(), "EasyImage");
		dir.mkdirs();
		return File.createTempFile("img", ".jpg", dir);
	}

	/** The output file goes through the app's FileProvider (authority <package>.provider), whose paths must cover the cache dir. */
	public static void openCameraForImage(Activity activity, int type) {
		try {
			cameraFile = newCacheFile(activity);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		lastType = type;
		// The library ships its own FileProvider declaration, so it needs none from the app; this
		// stub relies on the app's provider.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", cameraFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(intent, REQ_CAMERA);
	}

	public static void openGallery(Activity activity, int type) {
		lastType = type;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, REQ_GALLERY);
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
		if (requestCode != REQ_CAMERA && requestCode != REQ_GALLERY) return;
		ImageSource source = requestCode == REQ_CAMERA ? ImageSource.CAMERA_IMAGE : ImageSource.GALLERY;
		if (resultCode != Activity.RESULT_OK) {
			if (source == ImageSource.CAMERA_IMAGE && cameraFile != null) cameraFile.delete();
			callbacks.onCanceled(source, lastType);
			return;
		}
		try {
			File file;
			if (source == ImageSource.CAMERA_IMAGE) {
				file = cameraFile;
				if (file == null || file.length() == 0) throw new IllegalStateException("camera wrote no image");
			} else {
				Uri uri = data == null ? null : data.getData();
				if (uri == null) throw new IllegalStateException("gallery returned no image");
				file = newCacheFile(activity);
				try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				}
			}
			callbacks.onImagesPicked(Collections.singletonList(file), source, lastType);
		} catch (Exception e) {
			callbacks.onImagePickerError(e, source, lastType);
		}
	}
}
