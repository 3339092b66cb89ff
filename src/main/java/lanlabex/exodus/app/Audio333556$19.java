package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333556$19 implements Runnable {
	final Audio333556 this$0;

	Audio333556$19(final Audio333556 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
