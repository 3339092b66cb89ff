package lanlabex.exodus.app;

final class Audio333567$18 implements Runnable {
	final Audio333567 audio;
	final AudioItem item;

	Audio333567$18(Audio333567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is used when no metadata is available. Only title and description come from the
		// item, and every other field is blank.
		audio.removeDialog(3);
		audio.clearPreviousTrackInfo();
		audio.clearPreviousBadHtml();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.updateTrackInfoOptions();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
