/*
 * Shows the track-info dialog for one item from only its title and description, after closing the
 * progress dialog and clearing the pending task and item.
 */
package lanlabex.exodus.app;

final class Audio333556_TrackInfoFallback implements Runnable {
	final Audio333556 audio;
	final AudioItem item;

	Audio333556_TrackInfoFallback(final Audio333556 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio333556.GET_TRACK_INFO_PROGRESS);
		this.audio.clearTrackInfoTask();
		this.audio.clearPendingItem();
		this.audio.trackTitle = this.item.title;
		// With no fetched metadata, these are blanked so the previous track's values are not
		// shown.
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio333556.TRACK_INFO_DIALOG_ID);
	}
}
