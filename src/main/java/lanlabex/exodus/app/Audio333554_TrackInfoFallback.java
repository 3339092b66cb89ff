package lanlabex.exodus.app;

/**
 * Same outcome as the metadata callback given null metadata, except that the pending item is
 * cleared before the fields are set.
 */
final class Audio333554_TrackInfoFallback implements Runnable {

	private final Audio333554 audio;
	private final AudioItem item;
	
	Audio333554_TrackInfoFallback(final Audio333554 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving info, dialog 2: track info
		audio.removeDialog(Audio333554.DIALOG_PENDING_REQUEST);
		audio.clearTrackInfoTask();
		audio.clearPendingItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio333554.DIALOG_TRACK_INFO);
	}
	
}
