/*
 * Receives an InfoFetchTask result for one AudioItem and hands a fetched TrackInfo to
 * outer.showTrackInfo for display; a failure shows nothing and, for some codes, only stores the
 * failing url in outer.lastBadHtml.
 */
package lanlabex.exodus.app;

final class TrackInfoDialogListener implements InfoFetchTask.DownloadListener {
    final Audio333574 outer;
    final AudioItem item;

    TrackInfoDialogListener(final Audio333574 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final TrackInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadFailed(final String url, final int code) {
        // Only ERROR_UNREADABLE and ERROR_CONNECTION record the url. All other codes are ignored.
        if (code == InfoFetchTask.ERROR_UNREADABLE || code == InfoFetchTask.ERROR_CONNECTION) {
            this.outer.lastBadHtml = url;
        }
    }
}
