/*
 * Takes the metadata found for one track, copies it and the item's own fields into Audio333556's
 * track-info fields, and then opens the track-info dialog. Before that it closes the progress
 * dialog and clears the pending task. A null result leaves artist, album and year as empty
 * strings.
 */
package lanlabex.exodus.app;

final class Audio333556_MetadataCallback implements MetadataCallback {
	final Audio333556 audio;
	final AudioItem item;

	Audio333556_MetadataCallback(final Audio333556 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		this.audio.removeDialog(Audio333556.GET_TRACK_INFO_PROGRESS);
		this.audio.clearTrackInfoTask();
		// The title always comes from the item, never from the metadata.
		this.audio.trackTitle = this.item.title;
		if (metadata != null) {
			this.audio.trackArtist = metadata.artist;
			this.audio.trackAlbum = metadata.album;
			this.audio.trackYear = metadata.year;
		} 
		else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		// The fields are set before showDialog so the dialog shows this track's values.
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.clearPendingItem();
		this.audio.showDialog(Audio333556.TRACK_INFO_DIALOG_ID);
	}
}
