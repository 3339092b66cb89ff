package lanlabex.exodus.app;

final class Audio333570$17 implements MetadataCallback {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Audio333570 this$0;

	Audio333570$17(final Audio333570 audio333570, final AudioItem val$item) {
		this.this$0 = audio333570;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Null metadata still shows dialog 2, with artist, album and year set to empty strings
		// instead of null.
		this.this$0.removeDialog(3);
		Audio333570.clearLoadingState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		TrackMetadata metadata_local = metadata;
		if (metadata_local != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// The text is rebuilt after every field is set and before dialog 2 is shown, so the dialog
		// reflects this item.
		Audio333570.updateTrackInfoText(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio333570.refreshTrackInfoState(this.this$0);
		this.this$0.showDialog(2);
	}
}
