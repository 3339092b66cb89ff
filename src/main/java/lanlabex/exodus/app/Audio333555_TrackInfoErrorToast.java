/*
 * Runnable that dismisses the waiting-for-info dialog and then shows a long toast saying the track
 * info could not be retrieved.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333555_TrackInfoErrorToast implements Runnable {

	private final Audio333555 audio;
	
	Audio333555_TrackInfoErrorToast(final Audio333555 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving info
		audio.removeDialog(Audio333555.AUDIO_WAITING_FOR_INFO_DIALOG_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
