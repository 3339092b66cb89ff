package lanlabex.exodus.app;

/**
 * Same outcome as the metadata callback given null metadata, except that controls are updated
 * before the fields are set.
 */
final class Audio333555$18 implements Runnable {

	private final Audio333555 audio;
	private final AudioItem item;
	
	Audio333555$18(final Audio333555 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving info, dialog 2: track info
		audio.removeDialog(3);
		audio.stopRingtone();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.initTrackInfoDialogData();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
