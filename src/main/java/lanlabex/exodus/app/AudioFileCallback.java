/*
 * Download listener tied to one activity and one AudioItem: a successful fetch hands the TrackInfo
 * and that item to the activity's showTrackInfo, and a failure may store the URL in the activity's
 * lastBadHtml.
 */
package lanlabex.exodus.app;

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
	public final void onDownloadFailed(String url, int code) {
		// The url is kept as lastBadHtml only for these two codes. Any other code leaves
		// lastBadHtml unchanged.
		switch (code) {
			case InfoFetchTask.ERROR_CONNECTION:
			case InfoFetchTask.ERROR_UNREADABLE: {
				activity.lastBadHtml = url;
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
		// Passes the item captured at construction, so the info is shown against the item that was
		// current when the fetch began.
		activity.showTrackInfo(item, trackInfo);
	}
}
