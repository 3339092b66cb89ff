package lanlabex.exodus.app;

/**
 * Fills the track fields for one item from the fetched info, then shows dialog 2.
 */
final class Audio333561$17 implements MetadataCallback {
    Audio333561$17(Audio333561 audio333561, AudioItem item) {
        this.audio = audio333561;
        this.item= item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        audio.removeDialog(3);
        Audio333561.clearTrackInfoLoading(audio);
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked rather than left over from a
        // previous track.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before this refresh, and the refresh comes before dialog 2 is shown.
        Audio333561.refreshTrackViews(audio);
        audio.showingTrackInfo = true;
        Audio333561.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    final Audio333561 audio;
    final AudioItem item;
}
