/*
 * Shows the track info dialog from the item's own title and description when no metadata is
 * available. The progress dialog, running task and pending item are cleared first, and every field
 * is set before showDialog.
 */
package lanlabex.exodus.app;

final class Audio333570_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio333570 audio;

	Audio333570_TrackInfoFallback(final Audio333570 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio333570.GET_TRACK_INFO_PROGRESS);
		Audio333570.clearTrackInfoTask(this.audio);
		Audio333570.clearPendingItem(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Blanking these fields keeps values left over from an earlier item out of this dialog.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio333570.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio333570.TRACK_INFO_DIALOG_ID);
	}
}
