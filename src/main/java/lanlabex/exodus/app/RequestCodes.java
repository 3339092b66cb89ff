package lanlabex.exodus.app;

/**
 * Hands out a new request code per PendingIntent, so that no two of them replace each other.
 */
final class RequestCodes {
	private static int last;

	private RequestCodes() {
	}

	static synchronized int next() {
		return ++last;
	}
}
