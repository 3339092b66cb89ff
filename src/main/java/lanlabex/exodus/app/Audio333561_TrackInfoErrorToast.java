/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched, leaving
 * the info fields untouched.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333561_TrackInfoErrorToast implements Runnable {
    Audio333561_TrackInfoErrorToast(Audio333561 audio) {
        this.audio = audio;
    }

    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio333561 audio;
}
