package lanlabex.exodus.app;

final class TrackInfoLoadListener implements MetadataCallback {
    final Audio333574 outer;
    final AudioItem item;

    TrackInfoLoadListener(final Audio333574 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dismisses dialog 3 before the info dialog is shown.
        this.outer.removeDialog(3);
        this.outer.scanForNewMedia();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, because a track entry carries no value for it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.loadArt();
        this.outer.showingTrackInfo = true;
        // showingTrackInfo is set first, so the refresh sees the info view as active.
        this.outer.refreshSourcesUI();
        this.outer.showDialog(2);
    }
}
