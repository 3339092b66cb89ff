/*
 * Passes an InfoFetchTask's outcome on to Audio333561. A finished download hands the fetched
 * TrackInfo, together with the item given at construction, to showTrackInfo. Failures are sorted
 * by their error code.
 */
package lanlabex.exodus.app;

final class Audio333561_StreamInfoListener implements InfoFetchTask.DownloadListener {
    Audio333561_StreamInfoListener(Audio333561 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadFailed(String url, int code)
    {
        // Only ERROR_CONNECTION and ERROR_UNREADABLE record the URL as lastBadHtml; other error codes are ignored.
        switch(code) {
            case InfoFetchTask.ERROR_CONNECTION:
            case InfoFetchTask.ERROR_UNREADABLE:
                audio.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onDownloaded(TrackInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    final Audio333561 audio;
    final AudioItem item;
}
