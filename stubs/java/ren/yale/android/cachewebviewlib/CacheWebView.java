// Stand-in for CacheWebView's CacheWebView: a WebView that keeps navigation inside itself, serves and keeps cacheable GET responses in its WebViewCache, and blocks network images only while a page loads.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

public class CacheWebView extends WebView {

	private static final List<String> STATIC_EXTENSIONS = Arrays.asList("js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf", "eot");

	private WebViewCache cache;
	private WebViewCache.CacheStrategy strategy = WebViewCache.CacheStrategy.NORMAL;
	private CacheInterceptor interceptor;
	private boolean blockNetworkImage;
	private CacheClient client;

	public CacheWebView(Context context) {
		super(context);
		init(context);
	}

	public CacheWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CacheWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		cache = new WebViewCache(context);
		client = new CacheClient();
		setWebViewClient(client);
	}

	/** Downloads url into the cache on a background thread. */
	public static void servicePreload(final Context context, final String url) {
		final WebViewCache preloadCache = new WebViewCache(context);
		// A plain thread here; the library runs preloads in a background Service.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					preloadCache.fetch(url, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public WebViewCache getWebViewCache() {
		return cache;
	}

	public void setCacheStrategy(WebViewCache.CacheStrategy strategy) {
		this.strategy = strategy;
		int mode = WebSettings.LOAD_DEFAULT;
		if (strategy == WebViewCache.CacheStrategy.NO_CACHE) mode = WebSettings.LOAD_NO_CACHE;
		else if (strategy == WebViewCache.CacheStrategy.FORCE && !isOnline()) mode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
		getSettings().setCacheMode(mode);
	}

	/** With true, network images are blocked from each page start until that page finishes. */
	public void setBlockNetworkImage(boolean block) {
		blockNetworkImage = block;
	}

	public void setCacheInterceptor(CacheInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void clearCache() {
		cache.clear();
	}

	@Override
	public void setWebViewClient(WebViewClient c) {
		super.setWebViewClient(c);
		// A replacing client never unblocks images, so unblock them now.
		if (c != client) getSettings().setBlockNetworkImage(false);
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private boolean canCache(String url) {
		if (interceptor != null) return interceptor.canCache(url);
		return STATIC_EXTENSIONS.contains(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase());
	}

	private class CacheClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (blockNetworkImage) view.getSettings().setBlockNetworkImage(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setBlockNetworkImage(false);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if (strategy == WebViewCache.CacheStrategy.NO_CACHE || !"GET".equals(request.getMethod())) return null;
			if (!url.startsWith("http://") && !url.startsWith("https://")) return null;
			if (!canCache(url)) return null;
			try {
				File file = cache.getCacheFile(url).getCacheFile();
				boolean online = isOnline();
				// Here NORMAL reads the cache only when offline and refetches whenever online,
				// with no regard for HTTP cache headers; the library's NORMAL follows those
				// headers, and its FORCE serves cached static files ahead of them.
				if (!(file.isFile() && (strategy == WebViewCache.CacheStrategy.FORCE || !online))) {
					if (!online) return null;
					file = cache.fetch(url, request.getRequestHeaders());
					if (file == null) return null;
				}
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase());
				return new WebResourceResponse(mime != null ? mime : "text/html", null, new FileInputStream(file));
			} catch (Exception e) {
				return null;
			}
		}
	}
}
