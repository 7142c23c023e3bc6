/*
 * Hosts a WebView that can be embedded as a fragment or shown inside an AlertDialog, configured
 * through public fields that callers set before the view is created. initControl inflates the
 * layout and applies cache, auth, user agent and JavaScript bridge settings. It then posts a
 * delayed first load that shows the home URL, an offline HTML notice, or static HTML. Its
 * WebViewClient re-sends the extra headers on same-host navigation, answers HTTP auth challenges
 * and switches cache mode by connectivity. Its WebChromeClient drives a progress dialog and file
 * choosers, whose callbacks wait in fields until onActivityResult answers them; refreshAuto, run
 * on becoming visible, uses DELAY, Offline and AUTO_REFRESH to pick reload, reload home, or the
 * offline notice.
 */
package eclipse.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import eclipse.R;
import eclipse.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * USER_AGENT, USER_AGENT_APPEND, CACHE_PATH, CLEAR_CACHE, JavascriptInterface and the SET_* flags
 * are read only inside initControl, so changing them after the view or dialog exists does not
 * affect the current WebView.
 */
public class WebViewFragment extends DialogFragment {
    //region 常数

    public static int FILECHOOSER_RESULTCODE = 1;


    //endregion
    //region 用户变数

    public String HTML;                                                                 //要显示的静态 HTML 内容
    /**
     * Loaded by the first load only when Util.isURL accepts it; its host is also the "home host"
     * that isUrlHost compares against for header forwarding and auth answers.
     */
    public String URL;                                                                  //首页网址
    public String NO_CONNECT = "<div align='center' style='position: relative;top: 45%;font-size:55px;'>目前沒有網路連線，無法載入該網頁</div>";
    /**
     * When false, refreshAuto returns at once unless a positive DELAY is still pending.
     */
    public boolean AUTO_REFRESH = false;                                                //自动更新内容 (当 Visible 变成 true 时)
    public boolean CHECK_CONNECT = true;                                                //自动检查网路状态
    /**
     * When false, setCacheMode returns immediately, so the cache mode stays whatever was set last.
     */
    public boolean LOAD_CACHE = true;                                                   //有网路时一律 LOAD_DEFAULT，无网路时才进入 CACHE_MODE
    public boolean CLEAR_CACHE = false;                                                 //是否清除快取
    /**
     * Applied only by setCacheMode's offline branch.
     */
    public int CACHE_MODE = WebSettings.LOAD_CACHE_ELSE_NETWORK;                        //本地快取模式 (离线时有效)
    public String CACHE_PATH = "";                                                      //本地快取路径 , 会 call WebSettings.setAppCachePath
    public int ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;                  //设定方向
    /**
     * Milliseconds before the posted first load runs. After a load has been taken, by the runnable
     * or by refreshAuto, it becomes -1 so the other skips. Example: DELAY=3000 and the fragment
     * turns visible at 1 s: refreshAuto sets -1 and loads; at 3 s the runnable sees -1 and
     * returns.
     */
    public int DELAY = 0;                                                               //延迟 x ms 后才进行网页刷新
    /**
     * Last value from onProgressChanged, 0 to 100.
     */
    public int PROGRESS = 0;                                                            //loading 进度
    /**
     * When true, onProgressChanged opens a ProgressDialog showing LOADING_TEXT until progress
     * reaches 100.
     */
    public boolean SHOW_PROGRESS = false;                                               //显示读取框框
    public String LOADING_TEXT = "網頁載入中，請稍後";                                   //显示框框的文字

    //Auth (非必要) , AUTH_HOST 空白时只给首页网址 (URL) 的主机
    public String AUTH_HOST = "";
    /**
     * An empty realm matches every realm in onReceivedHttpAuthRequest.
     */
    public String AUTH_REALM = "";
    public String AUTH_USER = "";
    /**
     * Registered with setHttpAuthUsernamePassword only when both user and pass are non-empty.
     * onReceivedHttpAuthRequest answers with them whenever host and realm match, whatever their
     * content.
     */
    public String AUTH_PASS = "";

    // 额外的 HTTP Header (页面内换页时只送往首页网址的主机)
    public HashMap<String, String> HEADERS = new HashMap<String, String>();
    /**
     * A repeated key replaces the earlier value. The map is sent by loadURL(String) and by in-page
     * navigation to the home host.
     */
    public void addHeader(String key, String value) {
        HEADERS.put(key, value);
    }
    /**
     * The value is "Basic " followed by Util.toBase64 of "username:password" joined with a colon.
     */
    public void setAuthorizationBasic(String username, String password) {
        addHeader("Authorization", "Basic " + Util.toBase64(String.format("%s:%s", username, password)));
    }
    /**
     * Shares the "Authorization" key with the Basic and Bearer setters, so whichever is called
     * last wins.
     */
    public void setAuthorizationToken(String token) {
        addHeader("Authorization", "Token " + token);
    }
    /**
     * The value is "Bearer " plus the token, stored under the same "Authorization" key as the
     * other two setters.
     */
    public void setAuthorizationJWT(String token) {
        addHeader("Authorization", "Bearer " + token);
    }

    /**
     * Replaces the whole string and is applied before USER_AGENT_APPEND, so setting both gives
     * USER_AGENT + " " + USER_AGENT_APPEND.
     */
    public String USER_AGENT = "";                 //自订 User-agent (所有字)
    public String USER_AGENT_APPEND = "";          //自订 User-agent (附加在 Webview 后面)
    /**
     * When false, no header re-sending, auth answering, cache switching, "external:" handling or
     * page-finished messages happen.
     */
    public boolean SET_WEBVIEWCLIENT = true;        //自订 WebViewClient
    /**
     * When false, there is no progress dialog, no PROGRESS update and no file chooser for upload
     * inputs.
     */
    public boolean SET_WEBCHROMECLIENT = true;      //自订 WebChromeClient (Alert/Confirm/Popup/...)
    /**
     * Used as the type of every file-chooser intent, legacy and current.
     */
    public String UPLOAD_MIME_TYPE = "image/*";     //上传档案的 Mime 类型
    /**
     * Exposed to page script as the global object named "Android".
     */
    public Object JavascriptInterface = null;       //Javascript 所要关联的物件 , Webview.addJavascriptInterface 呼叫客户端 Java 函数
    /**
     * Set true when no connection is detected on the first load or in refreshAuto. When a
     * connection returns, refreshAuto clears it and loads URL instead of reloading, because a
     * reload would repeat the offline notice.
     */
    public boolean Offline = false;                 //是否目前为断线状态 (断线再上线时需要变化 URL）

    //页面载入完成与版面配置的通知
    public Handler PageFinishedHandler = null;
    /**
     * Gets a Message with obj = layout_2 on every global layout pass. The listener is not removed,
     * so this fires repeatedly, not once.
     */
    public Handler GlobalLayoutHandler = null;

    //endregion
    //region 内部变数

    public ViewGroup layout_2 = null;
    /**
     * Null until initWebVew runs; the public load and refresh methods check for null, but
     * setCacheMode does not.
     */
    public WebView webView = null;
    /**
     * Set true each time a file chooser is opened.
     */
    public boolean FileUpload = false;  //档案上传中
    /**
     * Created lazily by onProgressChanged and dismissed and set to null at 100 percent.
     */
    public ProgressDialog dialog = null;

    //endregion
    //region 上传功能

    private File createImageFile() throws IOException {
        // The name is "img_" plus a yyyyMMdd_HHmmss timestamp and "_". On Android 6.0 exactly, it
        // is a fixed-name file in the app's own Pictures directory. Otherwise createTempFile adds
        // a unique suffix in the public Pictures directory. An IOException reaches
        // onShowFileChooser, which then drops the camera option.
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Android 6.0 存放于 App 专属目录
            File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // new File only builds a path; the camera app creates the file when it writes to it.
            return new File(storageDir, imageFileName + ".jpg");
        } else {
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Creates an empty file on disk and throws IOException if the directory cannot be
            // written.
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }
    }

    /**
     * Single-Uri callback from the legacy openFileChooser overloads, answered in the last branch
     * of onActivityResult.
     */
    private ValueCallback<Uri> mUM;
    /**
     * Array callback from onShowFileChooser; a non-null value means a chooser is waiting for an
     * answer.
     */
    private ValueCallback<Uri[]> mUMA;
    //适用4.4
    private ValueCallback<String[]> mUMA2;
    /**
     * "file:" path of the camera output file, used when the result intent is null, as with a
     * camera capture written to EXTRA_OUTPUT.
     */
    private String mCM;

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The callback type depends on the platform: Lollipop and later answer mUMA with Uri[],
        // KitKat answers mUMA2 with String[] when it is set, and everything else answers mUM with
        // one Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            // On cancel or a different request code, results stays null, and null is still
            // delivered to mUMA, which the WebView takes as no file chosen.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == mUMA) return;
                    // A null intent means a camera capture, so the prepared mCM path is returned;
                    // a picked file comes back as the intent's data string.
                    if (intent == null) {
                        //Capture Photo if no image available
                        if (mCM != null) {
                            results = new Uri[]{Uri.parse(mCM)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            if (mUMA != null) {
                mUMA.onReceiveValue(results);
            }
            // Clearing the field stops a later result from calling a callback that has already
            // been answered.
            mUMA = null;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && mUMA2 != null) {  //4.4 的 openFileChooser 存于 mUM , 由下方回覆
            String[] results = null;
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUMA2)  return;

                if (intent == null) {
                    if (mCM != null) {
                        results = new String[]{mCM};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new String[]{dataString};
                    }
                }
            }
            if (mUMA2 != null) {
                mUMA2.onReceiveValue(results);
            }
            mUMA2 = null;
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUM) return;
                // The Uri is passed only when the result is RESULT_OK and an intent came back;
                // otherwise null is passed.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (mUM != null) {
                    mUM.onReceiveValue(result);
                }
                mUM = null;
            }
        }
    }




    //region 生命周期
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode initControl returns false, because onCreateDialog already put layout_2
        // into the AlertDialog; the default view is returned instead of inflating a second
        // WebView.
        if(!initControl(inflater,container,savedInstanceState))
            return super.onCreateView(inflater, container, savedInstanceState);
        layout_2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if(GlobalLayoutHandler != null) {
                    Message m = new Message();
                    m.obj = layout_2;
                    GlobalLayoutHandler.sendMessage(m);
                }
            }
        });
        return layout_2;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null inflater makes initControl use the activity's inflater and skip the
        // getShowsDialog check; a null container makes it inflate without a parent.
        initControl(null, null, savedInstanceState);
        // A null listener on the negative button means a tap only dismisses the dialog.
        builder.setView(layout_2)
                .setNegativeButton(Util.DIALOG_CLOSE, null);
        return builder.create();
    }

    //endregion
    //region 方法

    public void clearCache() {
        Util.log("WebViewFragment.clearCache()");
        if (webView != null) {
            // true also removes the cached files on disk, not only the in-memory cache.
            webView.clearCache(true);
        }
    }

    /**
     * Any message sent to this Handler reapplies setCacheMode on the thread that created it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setCacheMode();
        }
    };

    /**
     * Dereferences webView directly, so it must run only after initControl; it is called from the
     * WebViewClient callbacks.
     */
    public void setCacheMode() {
        if (!LOAD_CACHE) return;
        if (Util.isNetworkAvailable()) {                                    //可上网模式
            Util.log("LOAD_DEFAULT");
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {                                                    //离线模式
            Util.log("CACHE_MODE");
            webView.getSettings().setCacheMode(CACHE_MODE);
        }
    }
    //初始化 WebView
    public void initWebVew(LayoutInflater inflater, ViewGroup container){
        // The layout comes from R.layout.fragment_webview_ and must contain a WebView with id
        // webView.
        Util.log("WebViewFragment.initWebVew()");

        // Dialog use has no parent to attach to. Fragment use passes the container with
        // attachToRoot false, so layout params resolve without adding the view twice.
        if(container == null) {                                     //用于 Activity 时 (DialogShow时才进入此)
            layout_2 = (ViewGroup)inflater.inflate(R.layout.fragment_webview_, null);
        } else {                                                    //用于 Fragment 时
            layout_2 = (ViewGroup)inflater.inflate(R.layout.fragment_webview_, container, false);
        }

        webView = (WebView) layout_2.findViewById(R.id.webView);
    }
    //初始化控制
    public boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //region ____________开场、静态该用哪个版面、设定Layout
        Util.log("WebViewFragment.initControl()");
        // A null inflater means the caller is onCreateDialog.
        if (inflater == null){
            inflater = getActivity().getLayoutInflater();
        }else{
            // Called from onCreateView while the fragment shows as a dialog; returning false tells
            // onCreateView not to build a second layout.
            if(getShowsDialog()) return false;
        }
        //endregion
        //region ____________初始化WebView、设定WebView
        Util.log("URL:" + URL);
        initWebVew(inflater, container);
        // Runs before the field-driven settings below, so those win wherever the two overlap.
        Util.setWebViewSettings(webView);
        if (!CACHE_PATH.isEmpty()) {
            webView.getSettings().setAppCachePath(CACHE_PATH);
        }
        if (CLEAR_CACHE) {
            webView.clearCache(true);
        }
        //是否有设定 auth
        if (!AUTH_USER.isEmpty() && !AUTH_PASS.isEmpty()) {
            // With an empty AUTH_HOST the pair is stored under an empty host; the isUrlHost check
            // in onReceivedHttpAuthRequest covers the home host instead.
            webView.setHttpAuthUsernamePassword(AUTH_HOST, AUTH_REALM, AUTH_USER, AUTH_PASS);
        }
        // Runs on the UI thread after DELAY ms; with DELAY 0 it still runs after initControl
        // returns.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // -1 means refreshAuto, or an earlier run, has already performed the first load.
                if (DELAY == -1) return;
                DELAY = -1;
                // If both URL and HTML are set, both loads are issued and loadHTML comes last.
                if (URL != null && Util.isURL(URL)) {
                    if(CHECK_CONNECT){
                        if ( !Util.isConnect() && !URL.startsWith("file:///")) { //离线
                            Offline = true;
                            loadHTML(NO_CONNECT);
                        } else {                          //有网路
                            loadURL(URL);
                        }
                    }else{
                        // Without the connectivity check the page is loaded cache-first.
                        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        loadURL(URL);
                    }
                }
                if (HTML != null) {
                    loadHTML(HTML);
                }
            }
        }, DELAY);
        //设定WebView相关的内容,拉近值、聚焦、UserAgent
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocusFromTouch();
        if (!USER_AGENT.isEmpty()) {
            webView.getSettings().setUserAgentString(USER_AGENT);
        }

        if (!USER_AGENT_APPEND.isEmpty()) {
            // Example: a default agent "X" with append "Y" becomes "X Y".
            String ua = webView.getSettings().getUserAgentString();
            ua = ua + " " + USER_AGENT_APPEND;
            webView.getSettings().setUserAgentString(ua);
        }

        if (JavascriptInterface != null) {
            webView.addJavascriptInterface(JavascriptInterface, "Android");
        }

        // Returning false lets the WebView still handle the touch after focus is requested.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                int eventaction = e.getAction();
                //触控时,WebView要聚焦
                if (eventaction == MotionEvent.ACTION_DOWN
                        || eventaction == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        // Downloads are not saved by this fragment; the URL is handed to another app with
        // ACTION_VIEW, and startActivity throws if no app can handle it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        //endregion
        //region 初始化WebViewClient、处理网路端沟通的部分
        if (SET_WEBVIEWCLIENT) {
            // The String overload serves older WebView versions; the WebResourceRequest overload
            // is used on API 24 and later.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Util.log("shouldOverrideUrlLoading: " + url);
                    setCacheMode();
                    // Matches "external:" anywhere in the URL and removes every occurrence, so
                    // "external:X" opens X in another app and the WebView stays put.
                    if (url.contains("external:")) {
                        Util.log(url);
                        String openUrl = url.replace("external:", "");
                        Util.log(openUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                        startActivity(intent);
                        return true;
                    } else if (HEADERS.size() > 0 && isUrlHost(Uri.parse(url).getHost())) {
                        view.loadUrl(url, HEADERS);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Util.log("shouldOverrideUrlLoading: " + request.getUrl().toString());
                    setCacheMode();

                    // This overload does not handle "external:"; such links return false and load
                    // normally, and shouldInterceptRequest then sees them.
                    if (HEADERS.size() > 0 && isUrlHost(request.getUrl().getHost())) {
                        view.loadUrl(request.getUrl().toString(), HEADERS);
                        return true;
                    } else {
                        return false;
                    }
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    Util.log("shouldInterceptRequest:" + url);
                    if (url.contains("external:")) {
                        Util.log(url);
                        String openUrl = url.replace("external:", "");
                        Util.log(openUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                        startActivity(intent);
                        return null;
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }

                // Request is made when Web View's page starts to load.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Util.log("onPageStarted:" + url);
                    // Cache mode is re-checked at every page start, so a connection lost
                    // mid-session switches to CACHE_MODE on the next navigation.
                    setCacheMode();
                    super.onPageStarted(view, url, favicon);
                }

                // Request is made when Web View load a page completely
                @Override
                public void onPageFinished(WebView view, String url) {
                    Util.log("onPageFinished:" + url);
                    super.onPageFinished(view, url);

                    // Sends a Message whose obj is the finished URL string, once per
                    // onPageFinished call.
                    if (PageFinishedHandler != null) {
                        Message m = new Message();
                        // 传递 Url
                        m.obj = url;
                        PageFinishedHandler.sendMessage(m);
                    }
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    Util.log("onReceivedHttpAuthRequest");
                    // With an empty AUTH_HOST only the home host matches; otherwise the match is a
                    // case-insensitive comparison with AUTH_HOST.
                    boolean hostMatches = AUTH_HOST.isEmpty() ? isUrlHost(host) : AUTH_HOST.equalsIgnoreCase(host);
                    boolean realmMatches = AUTH_REALM.isEmpty() || AUTH_REALM.equals(realm);
                    if (hostMatches && realmMatches) {
                        handler.proceed(AUTH_USER, AUTH_PASS);
                    } else {
                        // Unmatched challenges go to the default WebViewClient handling.
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Errors are only logged; no offline notice is loaded from here.
                    Util.log("onReceivedError");
                }


            });
        }
        //endregion
        //region 初始化 WebChromeClient、处理设备端沟通的部分
        if (SET_WEBCHROMECLIENT) {
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    PROGRESS = newProgress;
                    // At 100 the dialog is dismissed and cleared, ready for the next load to open
                    // a new one.
                    if (newProgress == 100) {
                        if (dialog != null)
                            dialog.dismiss();
                        dialog = null;
                    } else {
                        // Cancelable, so back can close it; the field stays non-null, so no new
                        // dialog appears until progress reaches 100 and resets it.
                        if (SHOW_PROGRESS && dialog == null) {
                            dialog = ProgressDialog.show(WebViewFragment.this.getActivity(),
                                    null, LOADING_TEXT);
                            dialog.setCancelable(true);
                        }
                    }
                }

                // 旧版 WebView 的档案选择
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    // These openFileChooser overloads carry no @Override because they are not in
                    // the public WebChromeClient API; older WebView versions call them by
                    // signature.
                    Util.log("openFileChooser");
                    FileUpload = true;
                    mUM = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(UPLOAD_MIME_TYPE);
                    // The activity starts the chooser, so the result arrives in the activity's
                    // onActivityResult with request code FILECHOOSER_RESULTCODE; this fragment
                    // sees it only if the activity passes it on.
                    getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                }

                // Raw ValueCallback overload; stored in mUM the same way as the typed one.
                public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                    Util.log("openFileChooser");
                    FileUpload = true;
                    mUM = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(UPLOAD_MIME_TYPE);
                    getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    Util.log("openFileChooser");
                    FileUpload = true;
                    mUM = uploadMsg;
                    Intent i;
                    // Before KitKat the image picker uses ACTION_PICK; from KitKat on it uses
                    // ACTION_OPEN_DOCUMENT.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        i = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    } else {
                        i = new Intent(Intent.ACTION_OPEN_DOCUMENT,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(UPLOAD_MIME_TYPE);
                    getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    Util.log("onShowFileChooser");
                    FileUpload = true;
                    // An earlier unanswered callback is completed with null first, so that request
                    // does not stay open when a new one replaces it.
                    if (mUMA != null) {
                        mUMA.onReceiveValue(null);
                    }
                    mUMA = filePathCallback;
                    fileChooserParams.getAcceptTypes();

                    //使用相机拍照
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is offered only if some app handles ACTION_IMAGE_CAPTURE.
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.getAbsolutePath());
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            ex.printStackTrace();
                        }
                        // mCM is kept so onActivityResult can return this path when the camera
                        // sends back no intent.
                        if (photoFile != null) {
                            mCM = "file:" + photoFile.getAbsolutePath();
                            Util.log(mCM);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            // If the output file could not be created, the camera option is
                            // dropped and only the content picker is offered.
                            takePictureIntent = null;
                        }
                    }

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType(UPLOAD_MIME_TYPE);

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    // The content picker is the main intent and the camera is an extra initial
                    // intent, so with a camera there are two kinds of choices in one chooser.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    getActivity().startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                    return true;
                }
            });
        }
        //endregion

        return true;
    }


    //endregion
    //region 刷新方法 (对外)

    //是否为首页网址 (URL) 的主机
    private boolean isUrlHost(String host) {
        // A case-insensitive host compare; getHost excludes the port, so hosts differing only by
        // port match. A null URL or host gives false.
        return URL != null && host != null && host.equalsIgnoreCase(Uri.parse(URL).getHost());
    }

    public void loadURL(String url) {
        if (webView != null) {
            // Extra headers are attached whenever any are set, whatever the host of url.
            if (HEADERS.size() > 0) {
                webView.loadUrl(url, HEADERS);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    public void loadURL(String url, HashMap<String, String> headers) {
        if(webView != null)
        {
            // Uses only the given headers, not HEADERS.
            webView.loadUrl(url, headers);
        }
    }

    public void loadHTML(String html) {
        if (webView != null) {
            // The charset rides in the MIME type, and a null encoding means the data is not
            // base64.
            webView.loadData(html, "text/html; charset=UTF-8", null);
        }
    }

    public void loadHome() {
        // Takes the same header rules as loadURL(String); a null URL is passed straight to
        // WebView.loadUrl.
        loadURL(URL);
    }

    public void refresh() {
        Util.log("WebViewFragment.refresh");
        if (webView != null) {
            // Reloads whatever is showing, which may be the offline notice rather than the home
            // page.
            webView.reload();
        }
    }

    public void refreshAuto() {
        Util.log("WebViewFragment.refreshAuto");

        boolean delayed = false;
        //延迟预读
        if (DELAY > 0) {
            DELAY = -1;
            delayed = true;
        }

        // With AUTO_REFRESH off and no pending delay, the page is left as it is.
        if (!AUTO_REFRESH && !delayed) return;  //不自动更新且未曾延迟 (不可重复载入)

        if (!Util.isConnect()) {            //无网路
            Offline = true;
            if (URL == null || URL.startsWith("file:///")) {   //静态 HTML 或本地档案
                refresh();
            } else {
                if (webView != null) {
                    // Prepares cache-first loading for when the home URL is loaded without the
                    // check.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
                // With CHECK_CONNECT on, the offline notice is shown; otherwise the home URL is
                // tried from cache.
                if (CHECK_CONNECT)
                    loadHTML(NO_CONNECT);
                else
                    loadURL(URL);
            }

        } else {
            // Loads home instead of reloading, because the current page may be the offline notice.
            if (Offline) {                  //由离线恢复 , 重新载入首页
                Offline = false;
                loadURL(URL);
            } else if(delayed){
                // Performs the first load that the pending delay would have done.
                loadURL(URL);
            } else{                        //正常
                // Online, not recovering, already loaded: only the current page is reloaded.
                refresh();
            }
        }
    }


    //endregion
    //region 生命周期

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Pager adapters that use visibility hints call this; becoming visible runs refreshAuto
        // and reapplies ORIENTATION.
        Util.log("WebViewFragment.setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshAuto();
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ORIENTATION);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Util.log("WebViewFragment.onHiddenChanged");
        // Fragment show/hide transactions call this; showing it again runs refreshAuto and
        // reapplies ORIENTATION.
        if (!hidden) {
            refreshAuto();
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ORIENTATION);
        }
    }

    /**
     * Keeps http and https inside the WebView, sends tel to the dialer and mailto to a mail app,
     * and swallows every other scheme.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // false lets the WebView load the web URL itself.
                return false;
            }
            // Otherwise allow the OS to handle it
            else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Any other scheme returns true, so the WebView neither loads it nor hands it to
            // another app.
            return true;
        }
    }

    //endregion
}
