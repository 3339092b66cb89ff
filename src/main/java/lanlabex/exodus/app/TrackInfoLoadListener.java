/*
 * Fills the outer object's track-info fields for one AudioItem from a metadata callback and opens
 * the track-info dialog. Title and description always come from the item, while artist, album and
 * year come from the metadata when present.
 */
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
        // Dismisses the progress dialog before the info dialog is shown.
        this.outer.removeDialog(Audio333574.DIALOG_GETTING_INFO);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, whatever the metadata holds.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // showingTrackInfo is set before pendingItem is cleared.
        this.outer.clearPendingItem();
        this.outer.showDialog(Audio333574.DIALOG_TRACK_INFO);
    }
}
