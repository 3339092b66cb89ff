package lanlabex.exodus.app;

/**
 * What a stream server's status page tells about a live stream.
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	TrackInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	// No info: the screens compare with this instance.
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
