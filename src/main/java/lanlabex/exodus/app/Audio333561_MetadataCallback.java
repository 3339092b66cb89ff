/*
 * Fills the track info fields of an Audio333561 once metadata arrives, then swaps dialog 3 for
 * dialog 2. Artist, album and year come from the metadata, or are blanked when it is null; title
 * and description always come from the item, and the shoutcast field is always cleared.
 */
package lanlabex.exodus.app;

final class Audio333561_MetadataCallback implements MetadataCallback {
    Audio333561_MetadataCallback(Audio333561 audio, AudioItem item) {
        this.audio = audio;
        this.item= item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        Audio333561.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set and the scroll offset is reset before dialog 2 is shown.
        Audio333561.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio333561.clearPendingItem(audio);
        audio.showDialog(2);
    }

    final Audio333561 audio;
    final AudioItem item;
}
