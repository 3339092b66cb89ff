/*
 * Runs MediaMetadataRetriever off the main thread on the URL given to execute, then hands the
 * result to the callback on the main thread.
 */
package lanlabex.exodus.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a track by its address.
 */
public class UrlMetadataTask extends TrackInfoTask<String, TrackMetadata> {
	private final MetadataCallback callback;

	public UrlMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map means the request carries no extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackMetadata.read(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be opened gives null, the same value read returns when there
			// are no tags, so the callback cannot tell the two apart.
			return null;
		} finally {
			// This runs on every path; no Closeable is passed because the retriever opened the URL
			// itself.
			TrackMetadata.release(retriever, null);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// AsyncTask skips this for a cancelled task, so a cancelled fetch never reaches the
		// callback.
		callback.onTrackInfo(metadata);
	}
}
