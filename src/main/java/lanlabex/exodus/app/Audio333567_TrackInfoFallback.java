/*
 * Closes the refresh dialog, clears the pending task and item, then shows the track info dialog
 * using only the item's title and description.
 */
package lanlabex.exodus.app;

final class Audio333567_TrackInfoFallback implements Runnable {
	final Audio333567 audio;
	final AudioItem item;

	Audio333567_TrackInfoFallback(Audio333567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio333567.REFRESH_DIALOG);
		audio.clearTrackInfoTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = this.item.title;
		// Blanking these stops an earlier track's values from showing.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio333567.TRACK_INFO_DIALOG);
	}
}
