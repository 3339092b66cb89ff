package lanlabex.exodus.app;

/**
 * Routes an info-fetch result back to the Audio333561 screen for one item.
 */
final class Audio333561$16 implements InfoFetchTask.DownloadListener {
    Audio333561$16(Audio333561 audio333561, AudioItem item) {
        this.audio = audio333561;
        this.item = item;
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Only codes -3 and -1 record the source as lastBadSource; other error codes are ignored.
        switch(i) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onDownloaded(TrackInfo dialogresult)
    {
        audio.showTrackInfo(item, dialogresult);
    }

    final Audio333561 audio;
    final AudioItem item;
}
