// Stand-in for CacheWebView's CacheInterceptor: the caller's say on whether a URL's response may be kept in the cache.
package ren.yale.android.cachewebviewlib;

public interface CacheInterceptor {
	boolean canCache(String url);
}
