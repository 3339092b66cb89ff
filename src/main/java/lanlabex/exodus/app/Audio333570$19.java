package lanlabex.exodus.app;

import android.widget.Toast;

final class Audio333570$19 implements Runnable {
	final /* synthetic */ Audio333570 this$0;

	Audio333570$19(final Audio333570 audio333570) {
		this.this$0 = audio333570;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
