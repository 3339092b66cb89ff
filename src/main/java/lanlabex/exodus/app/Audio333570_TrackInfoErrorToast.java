/*
 * Removes the track-info progress dialog, then shows a long toast saying the track info could not
 * be fetched; no info dialog follows.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333570_TrackInfoErrorToast implements Runnable {
	final Audio333570 audio;

	Audio333570_TrackInfoErrorToast(final Audio333570 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio333570.GET_TRACK_INFO_PROGRESS);
		// The progress dialog is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
