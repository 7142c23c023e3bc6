/*
 * Shows a map page in a WebView, loaded from URL, which by default is a bundled GoogleMap.html
 * asset. The centre and zoom reach the page through a JavaScript bridge named "android".
 * initControl inflates the layout, resolves LOCATION to latitude and longitude, and registers the
 * bridge, whose getters read those fields and ZOOM whenever the page calls them. MyWebViewClient
 * keeps http and https pages inside the WebView and hands tel: and mailto: links to other apps.
 * The fragment runs as an AlertDialog or embedded, and in dialog mode onCreateView builds nothing.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import eclipse.R;
import eclipse.Util;

//Google Map (WebView) 表示フラグメント
public class MapView3Fragment extends DialogFragment {
    public String URL="file:///android_asset/GoogleMap.html";
    /**
     * Returned to the page by getZoom as a double, so the default 14 becomes 14.0.
     */
    public int ZOOM=14;
    /**
     * Resolved by Util.getMapLocation; when that yields null, latitude and longitude keep their
     * previous values.
     */
    public Object LOCATION;

    private double latitude,longitude;

    private class MyWebViewClient extends WebViewClient {
        /**
         * Returning false lets the WebView load http and https itself; true means the link was
         * handled here.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                if (url.startsWith("tel:")) {
                    /* 自動で電話アプリに飛ぶ */
                    Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(tel);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    /* 自動でメールアプリに飛ぶ */
                    Intent mailTo = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    // Every other non-web scheme falls through to return true, so the WebView does
                    // not load it.
                    startActivity(mailTo);
                }
                /* ↑WebView.setWebViewClientを指定しないとここには入らない */
                return true;
            }
            return false;
        }
    }
    /**
     * Its annotated methods are what the page can call on the "android" object; each reads its
     * field at call time.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            return latitude;
        }
        @JavascriptInterface
        public double getLongitude() {
            return longitude;
        }
        @JavascriptInterface
        public double getZoom() {
            return ZOOM;
        }
    }

    //ウェブ表示
    WebView webView;

    ViewGroup layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!initControl(inflater,container,savedInstanceState)) {
            return super.onCreateView(inflater, container, savedInstanceState);
        };
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //NOTE:DialogFragmentは    return Dialogを使う
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        initControl(null,null, savedInstanceState);

        builder.setView(layout).
                setNegativeButton(Util.DIALOG_CLOSE, null);

        return builder.create();
    }

    /**
     * Returns false, building nothing, when called from onCreateView in dialog mode; otherwise it
     * builds a fresh layout each time and returns true.
     */
    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //inflaterを取得
        if(inflater==null) {
            inflater = getActivity().getLayoutInflater();
        } else {
            if(getShowsDialog()) {
                return false;
            }
        }

        //レイアウトを取得
        if(container==null) {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview3, null);
        } else {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_mapview3, container, false);
        }

        Util.log("URL:"+URL);

        //Webview
        webView = (WebView) layout.findViewById(R.id.webView);

        //URLがセットされている場合はロードする
        if(URL!=null && !URL.equals("")){
            // loadUrl below issues the load again after the client and JavaScript are set, so link
            // handling and scripts apply to that load.
            Util.loadURL(webView, URL);
            webView.setWebViewClient(new MyWebViewClient());

            webView.getSettings().setJavaScriptEnabled(true);

            //マップページを読み込む
            webView.loadUrl(URL);

            //緯度経度
            LatLng latlng = Util.getMapLocation(LOCATION);
            // With no location the fields stay at 0.0 on first use, and the log prints
            // latitude:0.000000 longitude:0.000000.
            if(latlng!=null) {
                latitude = latlng.latitude;
                longitude = latlng.longitude;
            }

            Util.log(String.format("latitude:%f longitude:%f",latitude,longitude));

            //JavaScript用に緯度経度を渡す
            webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        }
        return true;
    }

    /**
     * Both helpers pass the current webView to Util, so they work only after initControl has run;
     * before that webView is null.
     */
    public void loadURL(String URL){
        Util.loadURL(webView, URL);
    }

    public void loadHTML(String HTML){
        Util.loadHTML(webView, HTML);
    }
}
