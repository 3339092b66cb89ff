/*
 * Runnable failure path that closes the track-info progress dialog on the Audio333556 screen, then
 * shows a long toast saying track info was unavailable.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333556_TrackInfoErrorToast implements Runnable {
	final Audio333556 audio;

	Audio333556_TrackInfoErrorToast(final Audio333556 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio333556.GET_TRACK_INFO_PROGRESS);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
