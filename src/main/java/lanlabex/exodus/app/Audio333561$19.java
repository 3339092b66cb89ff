package lanlabex.exodus.app;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user that track info was unavailable.
 */
final class Audio333561$19 implements Runnable {
    Audio333561$19(Audio333561 audio333561) {
        this.audio = audio333561;
    }

    public final void run()
    {
        audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio333561 audio;
}
