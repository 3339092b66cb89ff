package lanlabex.exodus.app;

final class Audio333567$17 implements MetadataCallback{
	final Audio333567 audio;
	final AudioItem item;

	Audio333567$17(Audio333567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata data) {
		// Earlier values are cleared first, so no fields from a previous track carry over.
		audio.removeDialog(3);
		audio.clearPreviousTrackInfo();
		audio.trackInfoTitle = this.item.title;
		// Without metadata, artist, album and year are blank. Title and description always come
		// from the item.
		if (data != null) {
			audio.trackInfoArtist = data.artist;
			audio.trackInfoAlbum = data.album;
			audio.trackInfoYear = data.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.updateTrackInfoOptions();
		audio.showingTrackInfo = true;
		audio.clearPreviousBadHtml();
		audio.showDialog(2); // Show track info of current track.
	}
}
