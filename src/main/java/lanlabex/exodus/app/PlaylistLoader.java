/*
 * Declares the callback that reports, by key, the new state of a cache item.
 */
package lanlabex.exodus.app;

public interface PlaylistLoader {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
