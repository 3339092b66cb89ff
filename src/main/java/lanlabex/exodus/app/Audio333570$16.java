package lanlabex.exodus.app;

final class Audio333570$16 implements InfoFetchTask.DownloadListener {
	final /* synthetic */ AudioItem val$item;
	final /* synthetic */ Audio333570 this$0;

	Audio333570$16(final Audio333570 audio333570, final AudioItem val$item) {
		this.this$0 = audio333570;
		this.val$item = val$item;
	}

	@Override
	public final void onDownloadFailed(String html, final int responseCode) {
		switch (responseCode) {
		// Only codes -3 and -1 store the returned html in lastBadHtml; every other code leaves the
		// earlier value in place.
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}
}
