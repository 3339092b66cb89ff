package lanlabex.exodus.app;

import java.util.Locale;

final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * @return "m:ss", or "h:mm:ss" from one hour on
	 */
	static String format(int ms) {
		int s = ms / 1000;
		if (s >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}
}
