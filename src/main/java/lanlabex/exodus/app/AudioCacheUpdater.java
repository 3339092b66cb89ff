package lanlabex.exodus.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the service's current one: KEY is marked
 * downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in the file itself,
 * and the file is written. The results echo the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "lanlabex.exodus.app.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("lanlabex.exodus.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("lanlabex.exodus.app.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				File file = getFileStreamPath(filename);
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						map.readFrom(in);
					}
				}
			}
			map.setPath(key, intent.getStringExtra("lanlabex.exodus.app.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("lanlabex.exodus.app.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
