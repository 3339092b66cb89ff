/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, the same result as a metadata callback given null metadata; it clears the pending
 * task and item first.
 */
package lanlabex.exodus.app;

final class Audio333561_TrackInfoFallback implements Runnable {
    Audio333561_TrackInfoFallback(Audio333561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        Audio333561.clearTrackInfoTask(audio);
        Audio333561.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio333561.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio333561 audio;
    final AudioItem item;
}
