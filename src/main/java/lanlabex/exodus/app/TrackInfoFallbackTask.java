/*
 * Runnable that shows the track info dialog for one AudioItem using only the item's title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package lanlabex.exodus.app;

/**
 * Produces the same fields as TrackInfoCallback with null metadata. The difference is that
 * clearPendingItem runs before the fields are set.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio333553 activity;
	final AudioItem item;

	// ============================================================================================

	TrackInfoFallbackTask(Audio333553 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ============================================================================================

	@Override
	public final void run() {
		activity.removeDialog(Audio333553.DIALOG_GETTING_INFO);
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// As in TrackInfoCallback, the flag is set before showDialog runs.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio333553.DIALOG_TRACK_INFO);
	}
}
