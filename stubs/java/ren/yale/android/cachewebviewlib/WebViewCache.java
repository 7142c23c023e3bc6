// Stand-in for CacheWebView's WebViewCache: a directory under the app's cache dir holding one response body per URL (file name = MD5 of the URL).
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

public class WebViewCache {

	public enum CacheStrategy { NO_CACHE, NORMAL, FORCE }

	private final File dir;

	WebViewCache(Context context) {
		dir = new File(context.getCacheDir(), "cachewebview");
	}

	public CacheStatus getCacheFile(String url) {
		return new CacheStatus(new File(dir, md5(url)));
	}

	void clear() {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) f.delete();
	}

	/** Fetches url with the given request headers and the WebView's cookies; keeps the body on HTTP 200. Returns the cache file, or null. */
	File fetch(String url, Map<String, String> headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
			}
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) conn.setRequestProperty("Cookie", cookie);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String c : setCookies) CookieManager.getInstance().setCookie(url, c);
			}
			dir.mkdirs();
			File file = getCacheFile(url).getCacheFile();
			File tmp = new File(dir, file.getName() + ".tmp");
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			}
			return tmp.renameTo(file) ? file : null;
		} finally {
			conn.disconnect();
		}
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
