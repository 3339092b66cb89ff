package lanlabex.exodus.app;

/**
 * Passes a finished download to the owning screen. A failure only records the response body, and
 * only for the two reasons listed.
 */
final class Audio333555$16 implements InfoFetchTask.DownloadListener {

	private final Audio333555 audio;
	private final AudioItem item;
	
	Audio333555$16(final Audio333555 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(
			final String html, final int legacyReason) {
		// Only these failure reasons keep the received response
		switch (legacyReason) {
			
			case -3:
			case -1: {
				audio.lastBadHtml = html;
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
