package lanlabex.exodus.app;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Streaming is the only player this app has.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
