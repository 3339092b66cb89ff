package lanlabex.exodus.app;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's server. Its body is one line:
 * current listeners, status, peak, maximum, unique listeners, bitrate, song title.
 */
public class InfoFetchTask extends TrackInfoTask<String, TrackInfo> {
	static final int ERROR_UNREADABLE = -1;
	static final int ERROR_CONNECTION = -3;
	private static final int TIMEOUT_MILLIS = 15000;

	public interface DownloadListener {
		// url is the stream URL whose status page failed.
		void onDownloadFailed(String url, int code);

		void onDownloaded(TrackInfo info);
	}

	private final DownloadListener listener;
	private String url;
	private int errorCode;

	public InfoFetchTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection;
		try {
			URL stream = new URL(url);
			int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), port, "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast server sends the stream instead of the page unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.getResponseCode();
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				TrackInfo info = parse(read(connection));
				if (info != null) {
					return info;
				}
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		} finally {
			connection.disconnect();
		}
		errorCode = ERROR_UNREADABLE;
		return null;
	}

	// A failed fetch still ends in onDownloaded with no info, so the screen closes its progress dialog.
	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			listener.onDownloadFailed(url, errorCode);
			info = TrackInfo.empty();
		}
		listener.onDownloaded(info);
	}

	private static String read(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	private static TrackInfo parse(String html) {
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo info = new TrackInfo(fields[6].trim());
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.status = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		return info;
	}
}
