package lanlabex.exodus.app;

final class Audio333556$16 implements InfoFetchTask.DownloadListener {
	final Audio333556 this$0;
	final AudioItem val$item;

	Audio333556$16(final Audio333556 audio, final AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void onDownloadFailed(final String url, final int httpCode) {
		// -3 falls through to -1, so both record the url as lastBadSource; other codes are
		// ignored.
		switch (httpCode) {
			case -3: {}
			case -1: {
				this.this$0.lastBadSource = url;
		}
		}
	}

	@Override
	public final void onDownloaded(final TrackInfo info) {
		this.this$0.showTrackInfo(val$item, info);
	}
}
