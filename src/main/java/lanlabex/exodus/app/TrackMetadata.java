/*
 * Holds the artist, album and year tags read by a MediaMetadataRetriever. read copies the three
 * tags from a retriever whose data source has already been set, and release frees that retriever
 * together with the source it read from.
 */
package lanlabex.exodus.app;

import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;

	// Null when the source carries none of the three tags.
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the source lacks, so any field can stay null.
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata.artist == null && metadata.album == null && metadata.year == null ? null : metadata;
	}

	/**
	 * Releases the retriever before closing the source it read from; source may be null.
	 */
	static void release(MediaMetadataRetriever retriever, Closeable source) {
		try {
			retriever.release();
			if (source != null) {
				source.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
