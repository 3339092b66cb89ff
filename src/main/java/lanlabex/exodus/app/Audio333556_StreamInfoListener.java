package lanlabex.exodus.app;

final class Audio333556_StreamInfoListener implements InfoFetchTask.DownloadListener {
	final Audio333556 audio;
	final AudioItem item;

	Audio333556_StreamInfoListener(final Audio333556 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(final String url, final int code) {
		// ERROR_CONNECTION falls through to ERROR_UNREADABLE, so both record the url as
		// lastBadSource; other codes are ignored.
		switch (code) {
			case InfoFetchTask.ERROR_CONNECTION: {}
			case InfoFetchTask.ERROR_UNREADABLE: {
				this.audio.lastBadSource = url;
		}
		}
	}

	@Override
	public final void onDownloaded(final TrackInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}
}
