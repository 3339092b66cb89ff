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
        // Same result as TrackInfoLoadListener with null info, except that the sources UI is
        // refreshed before the fields are filled and showingTrackInfo is set.
        this.outer.removeDialog(3);
        this.outer.scanForNewMedia();
        this.outer.refreshSourcesUI();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.loadArt();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
