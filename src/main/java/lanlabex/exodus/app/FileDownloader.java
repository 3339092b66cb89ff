/*
 * Handles queued requests one at a time on the IntentService worker thread, streaming each
 * FROM_URI to TO_PATH and broadcasting its progress locally. Cancels are noted in cancelTimes as
 * soon as they arrive. A download checks that map before it starts and after each buffer read, and
 * the entry is dropped once the cancel itself is handled.
 */
package lanlabex.exodus.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras; PROGRESS adds
 * PROGRESS_BYTES and TOTAL_BYTES, ERROR adds ERROR_MESSAGE. The CANCEL action stops the downloads
 * of FROM_URI that were requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "lanlabex.exodus.app.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "lanlabex.exodus.app.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "lanlabex.exodus.app.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	// Download URI -> TIMESTAMP of its latest cancel request.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	// A cancel is recorded here, on arrival, because the running download would hold it in the queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A newer cancel for the same URI replaces the older time; a missing TIMESTAMP counts
			// as 0.
			cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		// remove(key, value) drops the entry only if it still holds this cancel's time, so a later
		// cancel for the same URI that arrived meanwhile stays in force.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The downloads queued before this request have all been handled by now.
			cancelTimes.remove(key, timestamp);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// Without OVERWRITE an existing file counts as done and is reported DOWNLOADED at once,
		// even if a cancel is pending.
		if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
			send(result("DOWNLOADED", intent));
			return;
		}
		if (isCancelled(key, timestamp)) {
			send(result("CANCELLED", intent));
			return;
		}
		send(result("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(key).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// On a non-200 reply no file has been opened yet, so an existing file at TO_PATH is
			// left as it was.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code + ": " + key);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg", so the list must hold lower-case types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				sendError(intent, type + ": " + key);
				return;
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long current = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled(key, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					current += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends PROGRESS; after
					// that at most one is sent every 500 ms, and the last bytes may arrive without
					// one.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						Intent progress = result("PROGRESS", intent);
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", current);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			if (cancelled) {
				file.delete();
				send(result("CANCELLED", intent));
			} else {
				send(result("DOWNLOADED", intent));
			}
		} catch (IOException e) {
			file.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A download counts as cancelled when a cancel for its URI carries a TIMESTAMP at or after its
	 * own: a cancel stamped 150 stops requests stamped 100 or 150 but not one stamped 200.
	 */
	private boolean isCancelled(String key, long timestamp) {
		Long cancelTime = cancelTimes.get(key);
		return cancelTime != null && cancelTime >= timestamp;
	}

	private Intent result(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers tell which download a broadcast belongs to
		// by FROM_URI or TO_PATH.
		intent.putExtras(request);
		return intent;
	}

	private void sendError(Intent request, String message) {
		Intent intent = result("ERROR", request);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
