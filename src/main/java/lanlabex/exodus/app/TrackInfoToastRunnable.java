package lanlabex.exodus.app;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio333574 outer;

    TrackInfoToastRunnable(final Audio333574 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog first, so the toast is not left behind an open dialog.
        this.outer.removeDialog(Audio333574.DIALOG_GETTING_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
