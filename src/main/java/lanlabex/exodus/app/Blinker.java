package lanlabex.exodus.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the toggle every half second on the main thread between start() and stop().
 */
class Blinker implements Runnable {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;

	Blinker(Runnable toggle) {
		this.toggle = toggle;
	}

	void start() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		toggle.run();
		handler.postDelayed(this, INTERVAL_MS);
	}
}
