package lanlabex.exodus.app;

final class Audio333567_MetadataCallback implements MetadataCallback{
	final Audio333567 audio;
	final AudioItem item;

	Audio333567_MetadataCallback(Audio333567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata data) {
		// Every field is set below, so no values from a previous track carry over.
		audio.removeDialog(Audio333567.REFRESH_DIALOG);
		audio.clearTrackInfoTask();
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
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(Audio333567.TRACK_INFO_DIALOG); // Show track info of current track.
	}
}
