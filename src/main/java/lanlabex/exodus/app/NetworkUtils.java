package lanlabex.exodus.app;

import android.os.Environment;

/**
 * Switches for the download cache. The cache lives on external storage, so they follow its state:
 * cached files can be used while it is readable, and downloads may start while it is writable.
 */
public final class NetworkUtils {
	public static boolean isCachingAllowed() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isAutoDownloadEnabled() {
		return isAvailable();
	}

	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
