package lanlabex.exodus.app;

/**
 * Records the response text only for certain status codes, and passes fetched info to the track
 * info dialog.
 */
final class Audio333567_StreamInfoListener implements InfoFetchTask.DownloadListener {
	
    final Audio333567 audio;
    final AudioItem item;

    Audio333567_StreamInfoListener(Audio333567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFailed(String html, int code) {
		// keep the response only for these failure codes
		switch (code) {
		// Any other code leaves the previously stored value in place.
		case InfoFetchTask.ERROR_CONNECTION:
		case InfoFetchTask.ERROR_UNREADABLE:
			audio.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		audio.showTrackInfoDialog(item, trackInfo);
	}
}
