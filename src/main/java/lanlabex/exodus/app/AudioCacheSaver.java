package lanlabex.exodus.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in internal storage and reports SAVED or
 * ERROR with FILENAME. Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "lanlabex.exodus.app.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Posted on the "audio_cache" channel that AudioCacheService creates.
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		Intent broadcast = new Intent("lanlabex.exodus.app.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
