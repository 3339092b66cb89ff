package lanlabex.exodus.app;

import android.widget.Toast;

/**
 * Failure path: closes the retrieving-info dialog and shows only a toast, with no track info
 * dialog.
 */
final class Audio333554$19 implements Runnable {

	private final Audio333554 audio;
	
	Audio333554$19(final Audio333554 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: retrieving info
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
