/*
 * Fills the activity's track-info fields for one audio item once metadata arrives, taking the
 * title and description from the item itself. If the metadata is null, artist, album and year
 * become empty strings. The waiting dialog is removed before the info dialog is shown.
 */
package lanlabex.exodus.app;

final class Audio333555_MetadataCallback implements MetadataCallback {

	private final Audio333555 audio;
	private final AudioItem item;
	
	Audio333555_MetadataCallback(final Audio333555 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// dialog 3: retrieving info, dialog 2: track info
		audio.removeDialog(Audio333555.AUDIO_WAITING_FOR_INFO_DIALOG_ID);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both paths, whether or not metadata arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before the dialog opens.
		audio.clearPendingItem();
		audio.showDialog(Audio333555.AUDIO_INFO_DIALOG_ID);
	}
	
}
