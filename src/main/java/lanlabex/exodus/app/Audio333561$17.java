package lanlabex.exodus.app;

/**
 * Fills the track fields for one item from the fetched info, then shows dialog 2.
 */
final class Audio333561$17 implements InfoListener {
    Audio333561$17(Audio333561 audio333561, AudioItem item) {
        this.audio = audio333561;
        this.item= item;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio333561.stopBlinking(audio);
        audio.trackTitle = item.title;
        // With no track info, artist, album and year are blanked rather than left over from a
        // previous track.
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // All fields are set before this refresh, and the refresh comes before dialog 2 is shown.
        Audio333561.refreshTrackViews(audio);
        audio.showingTrackInfo = true;
        Audio333561.startRefreshAnimation(audio);
        audio.showDialog(2);
    }

    final Audio333561 audio;
    final AudioItem item;
}
