package lanlabex.exodus.app;

final class Audio333556$18 implements Runnable {
	final Audio333556 this$0;
	final AudioItem val$item;

	Audio333556$18(final Audio333556 audio, final AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoading();
		this.this$0.savePreferences();
		this.this$0.trackTitle = val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.updateTrackInfoDisplay();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
