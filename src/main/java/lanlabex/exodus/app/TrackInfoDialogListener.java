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
    public final void onDownloadFailed(final String s, final int n) {
        // Only response codes -1 and -3 keep the raw text. All other codes are ignored.
        if (n == -1 || n == -3) {
            this.outer.lastBadHtml = s;
        }
    }
}
