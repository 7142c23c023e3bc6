/*
 * Hosts an AdvancedWebView either as the fragment's own view or inside an AlertDialog with a close
 * button, and loads the URL and/or HTML held in the public fields. Both onCreateView and
 * onCreateDialog build the layout through initControl. In dialog mode, onCreateView falls back to
 * the superclass instead of building a second layout. The fragment forwards its lifecycle calls
 * and activity results to the web view. When AUTO_REFRESH is on, the page reloads each time the
 * fragment becomes visible or unhidden.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import eclipse.R;
import eclipse.Util;

import im.delight.android.webview.AdvancedWebView;

/**
 WebViewFragment with advance features
 */

public class AdvancedWebViewFragment extends androidx.fragment.app.DialogFragment implements AdvancedWebView.Listener {
    /**
     * URL and HTML are read once, when initControl builds the view, so they must be set before the
     * fragment is shown.
     */
    public String URL,HTML;
    public AdvancedWebView webView;
    ViewGroup layout;
    public boolean AUTO_REFRESH=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initControl returns false only when this fragment is showing as a dialog, whose layout
        // onCreateDialog has already built.
        if(!initControl(inflater,container,savedInstanceState)){ return super.onCreateView(inflater, container, savedInstanceState); }
        return layout;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null inflater makes initControl use the activity's inflater and skip the dialog check,
        // so the layout is always built here; a null container inflates it without a parent.
        initControl(null,null,savedInstanceState);
        builder.setView(layout)
                .setNegativeButton(Util.DIALOG_CLOSE, null);
        return builder.create();
    }

    /**
     * Fills layout and webView, wires this fragment in as the web view's listener and starts
     * loading content; returns true whenever it built the view.
     */
    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(inflater==null){ inflater = getActivity().getLayoutInflater();
        }else {
            if(getShowsDialog()) return false;
        }

        if(container==null){
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_advwebview, null);
        }else{
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_advwebview, container, false);
        }

        Util.log("URL:"+URL);

        webView = (AdvancedWebView)layout.findViewById(R.id.webView);
        webView.setListener(getActivity(), this);
        // The URL is loaded only when it is non-null and Util.isURL accepts it.
        if(URL!=null) if(Util.isURL(URL)) webView.loadUrl(URL);
        // If both fields are set, the HTML is loaded after the URL.
        if(HTML!=null) webView.loadHtml(HTML);

        return true;
    }
    /**
     * These helpers need webView, which is null until initControl has run.
     */
    public void loadURL(String url){
        webView.loadUrl(url);
    }
    public void loadHTML(String html){
        webView.loadHtml(html);
    }
    public void refresh(){
        webView.reload();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if(AUTO_REFRESH)
                if(webView!=null){
                    webView.reload();
                }
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            if(AUTO_REFRESH) {
                Util.log("WebViewFragment refresh");
                if(webView!=null) {
                    webView.reload();
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The web view is resumed after the fragment and paused before it.
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        webView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity results go to the superclass first, then to the web view.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The listener callbacks below do nothing, so page events are ignored.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
