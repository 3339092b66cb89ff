package lanlabex.exodus.app;

/**
 * Fills the activity's track info fields, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements MetadataCallback {
	final Audio333553 activity;
	final AudioItem item;

	// ============================================================================================

	TrackInfoCallback(Audio333553 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ============================================================================================

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are cleared, so no values remain from an
		// earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields must be set before the display is refreshed and the dialog shown.
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
