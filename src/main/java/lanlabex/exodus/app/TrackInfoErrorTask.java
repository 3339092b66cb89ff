/*
 * Runnable for a failed track info request that closes the progress dialog and shows a long toast;
 * it leaves the track info fields, task and pending item untouched.
 */
package lanlabex.exodus.app;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio333553 activity;

	// ============================================================================================

	TrackInfoErrorTask(Audio333553 activity) {
		super();
		this.activity = activity;
	}

	// ============================================================================================

	@Override
	public final void run() {
		activity.removeDialog(Audio333553.DIALOG_GETTING_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
