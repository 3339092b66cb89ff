/*
 * Closes the refresh dialog on the given Audio333567 and shows a long toast saying track info
 * could not be fetched.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333567_TrackInfoErrorToast implements Runnable {
	
	final Audio333567 audio;

	Audio333567_TrackInfoErrorToast(Audio333567 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio333567.REFRESH_DIALOG);
		Toast.makeText(audio, lanlabex.exodus.app.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
