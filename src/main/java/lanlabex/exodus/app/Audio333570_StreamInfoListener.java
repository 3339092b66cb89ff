package lanlabex.exodus.app;

final class Audio333570_StreamInfoListener implements InfoFetchTask.DownloadListener {
	final AudioItem item;
	final Audio333570 audio;

	Audio333570_StreamInfoListener(final Audio333570 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String url, final int code) {
		switch (code) {
		// Only these two codes store the failed url in lastBadHtml; every other code leaves the
		// earlier value in place.
		case InfoFetchTask.ERROR_CONNECTION:
		case InfoFetchTask.ERROR_UNREADABLE:
			this.audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}
}
