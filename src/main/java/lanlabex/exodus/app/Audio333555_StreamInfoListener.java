package lanlabex.exodus.app;

/**
 * Passes a finished download to the owning screen. A failure only records the stream URL, and
 * only for the two reasons listed.
 */
final class Audio333555_StreamInfoListener implements InfoFetchTask.DownloadListener {

	private final Audio333555 audio;
	private final AudioItem item;
	
	Audio333555_StreamInfoListener(final Audio333555 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(
			final String url, final int code) {
		// Only these failure reasons keep the stream URL
		switch (code) {
			
			case InfoFetchTask.ERROR_CONNECTION:
			case InfoFetchTask.ERROR_UNREADABLE: {
				audio.lastBadHtml = url;
				break;
			}
				
		}
	}
	
	@Override
	public final void onDownloaded(
			final TrackInfo trackInfo) {
		audio.showTrackInfoDeferred(item, trackInfo);
	}
	
}
