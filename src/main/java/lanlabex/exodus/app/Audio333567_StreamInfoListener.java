package lanlabex.exodus.app;

/**
 * Records the failed stream url only for certain failure codes, and passes fetched info to the track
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
	public final void onDownloadFailed(String url, int code) {
		// keep the url only for these failure codes
		switch (code) {
		// Any other code leaves the previously stored value in place.
		case InfoFetchTask.ERROR_CONNECTION:
		case InfoFetchTask.ERROR_UNREADABLE:
			audio.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		audio.showTrackInfoDialog(item, trackInfo);
	}
}
