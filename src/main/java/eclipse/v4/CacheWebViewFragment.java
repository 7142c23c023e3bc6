/*
 * Swaps the parent WebViewFragment's web view for a CacheWebView, configured from three public
 * fields when initWebVew builds it. It can preload a list of URLs through the library's background
 * service, report whether a URL is cached, and return the cached file. clearCache clears the
 * parent's cache and then the CacheWebView's own cache. The cache helpers cast the inherited
 * webView field, so they return false or null before the view exists.
 */
package eclipse.v4;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eclipse.R;
import eclipse.Util;

import java.io.File;
import java.util.ArrayList;

import ren.yale.android.cachewebviewlib.CacheInterceptor;
import ren.yale.android.cachewebviewlib.CacheStatus;
import ren.yale.android.cachewebviewlib.CacheWebView;
import ren.yale.android.cachewebviewlib.WebViewCache;

public class CacheWebViewFragment extends WebViewFragment {
	/**
	 * These three settings are read only in initWebVew, so they must be set before the view is
	 * built.
	 */
	public WebViewCache.CacheStrategy CACHE_STRATEGY= WebViewCache.CacheStrategy.NORMAL;
	public boolean BLOCK_NETWORK_IMAGE=false;
	public boolean CACHE_ALL_URL=false;

	public ProgressDialog dialog;

	public CacheWebViewFragment(){}

	//预加载页面,服务后台执行
	public void preload(ArrayList LinksList){
		// Each element of LinksList must be a String URL.
		for(int i=0;i<LinksList.size();i++){
			String url=(String)LinksList.get(i);
			CacheWebView.servicePreload(getActivity(), url);
		}


	}
	public boolean isCached(String url){
		if(webView==null) return false;
		// Only a CacheWebView built by initWebVew is expected here.
		WebViewCache cache= ((CacheWebView) webView).getWebViewCache();
		CacheStatus cacheStatus= cache.getCacheFile(url);
		if(cacheStatus.isExist()){
			return true;
		}
		// Returns false when the library reports no cache file for the URL.
		return false;
	}
	public File getCacheFile(String url){
		if(webView==null) return null;
		WebViewCache cache= ((CacheWebView) webView).getWebViewCache();
		CacheStatus cacheStatus= cache.getCacheFile(url);
		if(cacheStatus.isExist()){
			return cacheStatus.getCacheFile();
		}
		return null;
	}

	@Override
	public void clearCache(){
		Util.log("CacheWebViewFragment.clearCache()");
		super.clearCache();
		((CacheWebView) webView).clearCache();
	}
	@Override
	public void initWebVew(LayoutInflater inflater, ViewGroup container) {
		Util.log("CacheWebViewFragment.initWebVew()");
		if(container==null){ layout_2 = (ViewGroup) inflater.inflate(R.layout.fragment_cachewebview_, null);
		}else{layout_2 = (ViewGroup) inflater.inflate(R.layout.fragment_cachewebview_, container, false); }

		// webView must be a CacheWebView, since every cache method here casts it.
		webView=(CacheWebView)layout_2.findViewById(R.id.webView);
		((CacheWebView) webView).setCacheStrategy(CACHE_STRATEGY);
		((CacheWebView) webView).setBlockNetworkImage(BLOCK_NETWORK_IMAGE);
		if(CACHE_ALL_URL){
			((CacheWebView) webView).setCacheInterceptor(new CacheInterceptor() {//设置缓存策略
				@Override
				public boolean canCache(String url) {//true可以缓存，否则不缓存
					Util.log("canCache:" + url);
					// With CACHE_ALL_URL on, every URL is allowed into the cache.
					return true;
				}
			});
		}
		SET_WEBVIEWCLIENT=false;//默认使用CacheWebViewClient处理资源

	}

	@Override
	public boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Util.log("CacheWebViewFragment.initControl()");
		// Logs, then builds the view through the parent, which calls initWebVew.
		return super.initControl(inflater, container, savedInstanceState);
	}

}
