// Stand-in for Android-AdvancedWebView's AdvancedWebView: a WebView that keeps navigation inside itself and reports page events to a Listener.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);
		void onPageFinished(String url);
		void onPageError(int errorCode, String description, String failingUrl);
		void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
		void onExternalPageRequest(String url);
	}

	private static final int REQUEST_CODE_FILE_PICKER = 51426;

	private Activity activity;
	private Listener listener;
	private ValueCallback<Uri[]> fileCallback;

	public AdvancedWebView(Context context) {
		super(context);
		init();
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Always returns false, so every link loads inside this view and
				// Listener.onExternalPageRequest is never called, unlike the real AdvancedWebView,
				// which checks each link against its permitted hostnames and reports links to
				// other hosts through onExternalPageRequest instead of loading them.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (listener != null) listener.onPageStarted(url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (listener != null) listener.onPageFinished(url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (listener != null && request.isForMainFrame()) {
					listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
				}
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				if (activity == null) return false;
				if (fileCallback != null) fileCallback.onReceiveValue(null);
				fileCallback = callback;
				activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
				return true;
			}
		});
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				if (listener != null) {
					String name = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
					listener.onDownloadRequested(url, name, mimeType, contentLength, contentDisposition, userAgent);
				}
			}
		});
	}

	public void setListener(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void loadHtml(String html) {
		loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE_FILE_PICKER || fileCallback == null) return;
		fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
		fileCallback = null;
	}

	public void onDestroy() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		destroy();
	}
}
