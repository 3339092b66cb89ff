package lanlabex.exodus.app;

final class Audio333556$17 implements MetadataCallback {
	final Audio333556 this$0;
	final AudioItem val$item;

	Audio333556$17(final Audio333556 audio, final AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoading();
		this.this$0.trackTitle = val$item.title;
		// With no metadata the fields are blanked, so values from the previous track are not
		// shown.
		if (metadata != null) {
			this.this$0.trackArtist = metadata.artist;
			this.this$0.trackAlbum = metadata.album;
			this.this$0.trackYear = metadata.year;
		} 
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		// The fields are set before refreshList and showDialog so both use this track's values.
		this.this$0.updateTrackInfoDisplay();
		this.this$0.showingTrackInfo = true;
		this.this$0.savePreferences();
		this.this$0.showDialog(2);
	}
}
