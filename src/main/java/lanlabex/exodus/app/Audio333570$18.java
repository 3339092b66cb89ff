package lanlabex.exodus.app;

final class Audio333570$18 implements Runnable {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Audio333570 this$0;

	Audio333570$18(final Audio333570 audio333570, final AudioItem val$item) {
		this.this$0 = audio333570;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio333570.clearLoadingState(this.this$0);
		Audio333570.refreshTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio333570.updateTrackInfoText(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
