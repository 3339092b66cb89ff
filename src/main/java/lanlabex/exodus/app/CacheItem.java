/*
 * Holds the cache status of one download: whether and where its file is stored, its state and its
 * progress. The copy constructor duplicates all four fields.
 */
package lanlabex.exodus.app;

public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	// The file is kept in the cache at fileName.
	public boolean saved;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	CacheItem() {
	}

	CacheItem(CacheItem item) {
		saved = item.saved;
		fileName = item.fileName;
		state = item.state;
		progress = item.progress;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
