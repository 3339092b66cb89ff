/*
 * Metadata callback bound to one AudioItem: title and description always come from that item,
 * while artist, album and year come from the metadata, or become empty strings when the metadata
 * is null.
 */
package lanlabex.exodus.app;

/**
 * Fills the activity's track info fields, then swaps DIALOG_GETTING_INFO for DIALOG_TRACK_INFO.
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
	public final void onTrackInfo(TrackMetadata metadata) {
		// The progress dialog and the task reference are cleared before any field is written.
		activity.removeDialog(Audio333553.DIALOG_GETTING_INFO);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is emptied in both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// The flag is set and the pending item cleared before showDialog runs, so both are already
		// in place when the dialog opens.
		activity.showingTrackInfo = true;
		activity.clearPendingItem();
		activity.showDialog(Audio333553.DIALOG_TRACK_INFO);
	}
}
