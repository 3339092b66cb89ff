/*
 * Handles a metadata result for Audio333570. It closes the progress dialog, clears the task and
 * pending item, fills the track-info fields from the item and the metadata, and opens the
 * track-info dialog. Its helpers are static methods that take the activity.
 */
package lanlabex.exodus.app;

final class Audio333570_MetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Audio333570 audio;

	Audio333570_MetadataCallback(final Audio333570 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.audio.removeDialog(Audio333570.GET_TRACK_INFO_PROGRESS);
		Audio333570.clearTrackInfoTask(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and year become empty strings rather than null.
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path; only the item and the metadata supply
		// values.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio333570.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		Audio333570.clearPendingItem(this.audio);
		this.audio.showDialog(Audio333570.TRACK_INFO_DIALOG_ID);
	}
}
