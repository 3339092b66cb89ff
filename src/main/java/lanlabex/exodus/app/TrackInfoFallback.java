package lanlabex.exodus.app;

final class TrackInfoFallback implements Runnable {
    final Audio333574 outer;
    final AudioItem item;

    TrackInfoFallback(final Audio333574 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as TrackInfoLoadListener with null info, except that pendingItem is
        // cleared before the fields are filled and showingTrackInfo is set.
        this.outer.removeDialog(Audio333574.DIALOG_GETTING_INFO);
        this.outer.clearTrackInfoTask();
        this.outer.clearPendingItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio333574.DIALOG_TRACK_INFO);
    }
}
