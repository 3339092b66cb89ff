/*
 * Runnable that dismisses the pending-request dialog and then shows a long toast saying the track
 * info could not be retrieved.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333554_TrackInfoErrorToast implements Runnable {

	private final Audio333554 audio;
	
	Audio333554_TrackInfoErrorToast(final Audio333554 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving info
		audio.removeDialog(Audio333554.DIALOG_PENDING_REQUEST);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
