// Stand-in for CacheWebView's CacheStatus: the cache file kept for one URL and whether it is there.
package ren.yale.android.cachewebviewlib;

import java.io.File;

public class CacheStatus {
	private final File file;

	CacheStatus(File file) {
		this.file = file;
	}

	public boolean isExist() {
		return file.isFile();
	}

	public File getCacheFile() {
		return file;
	}
}
