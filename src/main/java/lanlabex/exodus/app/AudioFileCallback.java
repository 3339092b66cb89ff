package lanlabex.exodus.app;

/**
 * Forwards download results for one item to the activity.
 */
final class AudioFileCallback implements InfoFetchTask.DownloadListener {
	final Audio333553 activity;
	final AudioItem item;

	// ============================================================================================

	AudioFileCallback(Audio333553 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ============================================================================================

	@Override
	public final void onDownloadFailed(String httpStatus, int exceptionResult) {
		// The string is kept as lastBadHtml only for codes -3 and -1. Any other code leaves
		// lastBadHtml unchanged.
		switch (exceptionResult) {
			case -3:
			case -1: {
				activity.lastBadHtml = httpStatus;
				break;
			}
			default: {
				break;
			}
		}
	}

	// ============================================================================================

	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
}
