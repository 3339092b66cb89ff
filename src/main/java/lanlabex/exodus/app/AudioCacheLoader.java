/*
 * Loads one cache file per request on the IntentService worker thread. It resolves the name in
 * app-private storage, parses the file into a new map, hands that map to AudioCacheService, and
 * then broadcasts the result locally.
 */
package lanlabex.exodus.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from internal storage into a new AudioCacheMap and registers it under the
 * file's name before reporting LOADED. Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "lanlabex.exodus.app.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "lanlabex.exodus.app.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		// getFileStreamPath resolves the bare name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try (InputStream in = new FileInputStream(file)) {
				AudioCacheMap map = new AudioCacheMap(null);
				map.readFrom(in);
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			} catch (IOException | RuntimeException e) {
				result = "ERROR";
			}
		}
		// The result becomes the action suffix, for example
		// "lanlabex.exodus.app.AudioCacheLoader.broadcast.LOADED".
		Intent broadcast = new Intent("lanlabex.exodus.app.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag is not used here; it is only passed back to the receiver and defaults to false.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
