package lanlabex.exodus.app;

import android.app.Service;

public abstract class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}
}
