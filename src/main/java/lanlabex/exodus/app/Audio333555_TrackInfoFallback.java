package lanlabex.exodus.app;

/**
 * Same outcome as the metadata callback given null metadata, except that the pending item is
 * cleared before the fields are set.
 */
final class Audio333555_TrackInfoFallback implements Runnable {

	private final Audio333555 audio;
	private final AudioItem item;
	
	Audio333555_TrackInfoFallback(final Audio333555 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving info, dialog 2: track info
		audio.removeDialog(Audio333555.AUDIO_WAITING_FOR_INFO_DIALOG_ID);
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
		audio.showDialog(Audio333555.AUDIO_INFO_DIALOG_ID);
	}
	
}
