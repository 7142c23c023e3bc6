/*
 * Exposes native actions to JavaScript running in the app's WebViews, where each method marked
 * @JavascriptInterface is callable from page script. Bridge calls arrive on a background thread,
 * so reloadAll, refreshAll, showWebView and the three analytics methods post their work to the
 * main looper, while the others run directly on the calling thread. Through it the page can reload
 * or refresh every fragment registered with addFragment, read and write app settings, open other
 * apps and dialogs, start media capture or an external measurement app, and log analytics events
 * whose parameters arrive as a JSON string.
 */
package net.talraren.homeangel;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import eclipse.Util;
import eclipse.v4.RecordDialog;
import eclipse.v4.WebViewFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * This class represents the interface to be exposed to JavaScript
 */
public class WebAppInterface {
    Context mContext;
    private FirebaseAnalytics mAnalytics;

    // Instantiate the interface and set the context
    WebAppInterface(Context c) {
        mContext = c;
        mAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * These are the fragments the page can reload or refresh as a group; duplicates are not
     * checked, so a fragment added twice is reloaded twice.
     */
    ArrayList Fragments = new ArrayList<WebViewFragment>();

    public void addFragment(WebViewFragment fragment) {
        Fragments.add(fragment);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Util.showToast(toast);
    }

    @JavascriptInterface
    public void feedback() {
    }

    @JavascriptInterface
    public void reloadAll() {
        Util.log("reloadAll()");
        // WebView loads must happen on the main thread, so the fragment loop is posted there; null
        // entries are skipped.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                for (int i = 0; i < Fragments.size(); i++) {
                    WebViewFragment fragment = (WebViewFragment) Fragments.get(i);
                    if (fragment != null) {
                        fragment.loadHome();
                    }
                }
            }
        });

    }

    @JavascriptInterface
    public void refreshAll() {
        Util.log("refreshAll()");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Calls the page-side framework7_refresh function in each registered fragment
                // whose WebView exists; fragments without one are skipped.
                for (int i = 0; i < Fragments.size(); i++) {
                    WebViewFragment fragment = (WebViewFragment) Fragments.get(i);
                    if (fragment != null && fragment.webView != null) {
                        fragment.webView.loadUrl("javascript:framework7_refresh()");
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void setUserId(String user_id) {
        App.setUserId(user_id);
    }

    @JavascriptInterface
    public void setAppConfig(String key, String value) {
        Util.setAppConfigString(key, value);
    }

    @JavascriptInterface
    public void switchTab(int index, String title) {
        // Any exception from the activity call is dropped, so the page gets no error back if the
        // tab cannot be switched.
        try {
            App.AdvancedActivity.switchTab(index, title);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void setTabMsg(int index, int cnt) {
        // The tab badge count gets the same silent exception handling as switchTab.
        try {
            App.AdvancedActivity.setTabMsg(index, cnt);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public String getLocation() {
        Location location = Util.getLocation();
        Util.log("Location:" + location);
        // Returns "latitude,longitude", such as "12.5,34.25", or an empty string when no location
        // is available, so the page must handle both forms.
        String result = "";
        if (location != null) {
            result = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
        }
        return result;
    }

    @JavascriptInterface
    public void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Util.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void openNavigate(String addr) {
        // The address is URL-encoded into a navigation URI, and the intent is pinned to the maps
        // app package, so no chooser is shown.
        Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s", Util.urlEncode(addr)));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        Util.activity.startActivity(mapIntent);
    }

    @JavascriptInterface
    public String getAppConfig(String key) {
        // These two keys are answered from App constants rather than stored config; any other key
        // reads stored config and falls back to an empty string.
        if (key.equals("af_pid")) {
            return App.AF_PID;
        } else if (key.equals("af_c")) {
            return App.AF_C;
        }
        return Util.getAppConfigString(key, "");
    }

    @JavascriptInterface
    public void showMenu(int type) {
        // Only type 0 is handled; other values do nothing.
        if (type == 0) {
            final String audio_limit = App.getConfig("audio_limit");
            final String video_limit = App.getConfig("video_limit");
            // The four comma-separated titles map by position to which 0 to 3: camera photo,
            // gallery photo, audio recording and video capture. The configured limits are shown in
            // the last two.
            String titles = String.format("拍攝照片,選取照片,錄製聲音(%s秒),拍攝影片(%s秒)", audio_limit, video_limit);
            Util.showAlert("選擇要傳送的訊息類型：", titles.split(","), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Both photo options start EasyImage with App.AdvancedActivity as the
                        // host, so their results return there.
                        EasyImage.openCameraForImage(App.AdvancedActivity, 0);
                    } else if (which == 1) {
                        EasyImage.openGallery(App.AdvancedActivity, 0);
                    } else if (which == 2) {
                        // If Util.requestPermission returns false, the recording is abandoned for
                        // this tap, and the user must pick the option again.
                        if (!Util.requestPermission(Manifest.permission.RECORD_AUDIO)) {
                            return;
                        }
                        RecordDialog dialog2 = RecordDialog.newInstance("Record Audio");
                        // A missing or non-numeric audio_limit falls back to 30 seconds.
                        dialog2.MAX_DURATION = Util.parseInt(audio_limit, 30);
                        dialog2.show(App.AdvancedActivity.getFragmentManager(), "");
                        // The positive button hands the recorded file's path to sendAudio.
                        dialog2.setPositiveButton("傳送", new RecordDialog.ClickListener() {
                            public void OnClickListener(String path) {
                                App.AdvancedActivity.sendAudio(path);
                            }
                        });
                        Util.showToastLong(String.format("請注意，目前最長錄製時間為 %s 秒", audio_limit));
                    } else if (which == 3) {
                        // The video is written to a new file from App.getOutputMediaFile and
                        // capped at video_limit seconds, or 10 when that is unparseable. Quality 1
                        // asks MediaStore for high quality, and the result returns to the activity
                        // under REQUEST_VIDEO_CAPTURE.
                        Uri fileUri = Uri.fromFile(App.getOutputMediaFile());
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Util.parseInt(video_limit, 10));
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        App.AdvancedActivity.startActivityForResult(intent, Util.REQUEST_VIDEO_CAPTURE);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void showWebView(final String url) {
        // Dialogs are created on the main thread, so the call is posted there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Util.showWebViewDialog(url);
            }
        });
    }

    @JavascriptInterface
    public String socialLogin(String input) {
        Util.log("socialLogin:" + input);
        // Returns the activity's result synchronously to the page, running on the bridge thread.
        return App.AdvancedActivity.socialLogin(input);
    }

    @JavascriptInterface
    public void dial(String number) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        App.AdvancedActivity.startActivity(callIntent);
    }

    /**
     * Launches an external measurement app with a JSON-like jump payload and, in parallel, logs
     * that payload to the server.
     */
    @JavascriptInterface
    public void callMeasure(String msType, String clientID) {
        // An empty client ID is replaced with the default display name.
        if (clientID.isEmpty()) {
            clientID = "家天使用戶";
        }
        // The domain comes from config key jump_url, with a fallback host.
        String DoMainName = App.getConfig("jump_url", "app.homecare.example");
        Util.log("jump_url:" + DoMainName);
        // A client ID containing both "," and "_id" is treated as extra domain data: it is
        // appended to the domain, and the display name falls back to the default.
        if (clientID.contains(",") && clientID.contains("_id")) {
            DoMainName += clientID;
            clientID = "家天使用戶";
        }
        String userId = "0000000";
        // Type "4" sends a numeric user ID instead: the client ID is parsed and zero-padded to
        // seven digits, so "123" becomes "0000123", and the domain is cleared. Other types leave
        // userId at "0000000", which their payload does not include.
        if (msType.equals("4")) {
            userId = String.format("%07d", Util.parseInt(clientID));
            clientID = "家天使用戶";
            DoMainName = "";
        }
        Intent intent = new Intent();
        // The target is named by explicit package and class, so only that app can receive the
        // intent.
        intent.setClassName("com.inventec.hc", "com.inventec.hc.ui.activity.MainActivityNew");
        String jumpData;
        if (msType.equals("4")) {
            // Keys are unquoted, while string values go through JSONObject.quote, which adds the
            // surrounding quotes and escapes them; only the type-4 payload has the uid field.
            jumpData = String.format("{mJumpType:%s,timeslot:\"\",ecgMode:\"1\", uid:\"%s\",realName:%s,appType:\"93\",doMainName:%s,backUrlSchemes:\"\",q21MeasureType:\"\",q21MeasureTime:\"\",q21MeasureTool:\"\",measureFrom:\"2\",comunityCode:\"ghsha00093\",autoStartMeasure:\"0\"}", JSONObject.quote(msType), userId, JSONObject.quote(clientID), JSONObject.quote(DoMainName));
        } else {
            jumpData = String.format("{mJumpType:%s,timeslot:\"\",ecgMode:\"1\", realName:%s,appType:\"93\",doMainName:%s,backUrlSchemes:\"\",q21MeasureType:\"\",q21MeasureTime:\"\",q21MeasureTool:\"\",measureFrom:\"2\",comunityCode:\"ghsha00093\",autoStartMeasure:\"0\"}", JSONObject.quote(msType), JSONObject.quote(clientID), JSONObject.quote(DoMainName));
        }
        Util.log(jumpData);
        final String json = jumpData;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Logging runs on its own thread so the launch below does not wait for the
                    // request. LogJumpId is cleared first, so a failed request leaves it empty
                    // rather than holding the previous jump's ID.
                    Hashtable PostValues = new Hashtable();
                    PostValues.put("user_id", App.UserId);
                    PostValues.put("type", msType);
                    PostValues.put("json", json);
                    App.LogJumpId = "";
                    App.LogJumpId = Util.getURL(App.getAppURL(App.URI_LOG_JUMP), PostValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        intent.putExtra("jumpdata", jumpData);
        // The installed-app check asks for activities that match the explicit intent. If there are
        // none, an alert is shown instead, though the log request above has already been started.
        List<ResolveInfo> list = App.AdvancedActivity.getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            App.AdvancedActivity.startActivity(intent);
        } else {
            Util.showAlert("尚未安裝全家寶App程式，請先安裝該程式再進行量測");
        }
    }

    @JavascriptInterface
    public void showShareAction(String msg) {
        App.AdvancedActivity.showShareAction(msg);
    }

    @JavascriptInterface
    public void saveChart(String chartName) {
        App.AdvancedActivity.saveChart(chartName);
    }

    @JavascriptInterface
    public void logEvent(final String name, final String jsonParams) {
        Util.log("logEvent:" + name);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Posted to the main thread; the parameters are converted from JSON by
                // bundleFromJson.
                mAnalytics.logEvent(name, bundleFromJson(jsonParams));
            }
        });
    }

    @JavascriptInterface
    public void setUserProperty(final String name, final String value) {
        Util.log("setUserProperty:" + name);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                mAnalytics.setUserProperty(name, value);
            }
        });
    }

    @JavascriptInterface
    public void setCurrentScreen(final String name) {
        Util.log("setCurrentScreen:" + name);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                mAnalytics.setCurrentScreen(App.AdvancedActivity, name, null);
            }
        });
    }

    /**
     * Copies each top-level key of a JSON object into the bundle as a string via getString. Null
     * or empty input gives an empty bundle, and a parse error is swallowed, leaving whatever keys
     * were added before it.
     */
    private Bundle bundleFromJson(String jsonParams) {
        Bundle extras = new Bundle();
        if (jsonParams != null && !jsonParams.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonParams);
                Iterator iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    extras.putString(key, object.getString(key));
                }
            } catch (Exception e) {
            }
        }
        return extras;
    }
}
