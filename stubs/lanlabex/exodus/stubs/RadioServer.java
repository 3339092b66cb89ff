/*
 * Stand-in for the remote radio and file servers that the app's playlists name. It is not part of the app: tests start it
 * in-process, and it also runs alone (java stubs/lanlabex/exodus/stubs/RadioServer.java [port] [folder]).
 * It serves the files and .m3u lists of a folder under /files/, a live stream under /live, and a SHOUTcast-style status
 * page /7.html computed from its own state (listeners connected, peak, song playing).
 */
package lanlabex.exodus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class RadioServer {

	public static final int DEFAULT_PORT = 18080;

	private final HttpServer server;
	private final File folder;
	private final String[] songs;
	private final int bitrate;
	private final int maxListeners;
	private final long streamMillis;
	private int currentListeners;
	private int peakListeners;
	private int uniqueListeners;
	private int songIndex;

	public RadioServer(int port, File folder) throws IOException {
		this(port, folder, new String[]{"Local Radio Song"}, 128, 32, 30000L);
	}

	public RadioServer(int port, File folder, String[] songs, int bitrate, int maxListeners, long streamMillis) throws IOException {
		this.folder = folder;
		this.songs = songs;
		this.bitrate = bitrate;
		this.maxListeners = maxListeners;
		this.streamMillis = streamMillis;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/files/", this::serveFile);
		server.createContext("/live", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
	}

	public RadioServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void nextSong() {
		songIndex = (songIndex + 1) % songs.length;
	}

	public synchronized String getStatusLine() {
		// Status here is 1 only while listeners are below maxListeners, unlike a SHOUTcast server,
		// where this field reports whether a source is connected. uniqueListeners also rises on
		// every connection rather than once per distinct client.
		int status = currentListeners < maxListeners ? 1 : 0;
		return currentListeners + "," + status + "," + peakListeners + "," + maxListeners + "," + uniqueListeners + ","
				+ bitrate + "," + songs[songIndex];
	}

	private synchronized void listenerJoined() {
		currentListeners++;
		uniqueListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
	}

	private synchronized void listenerLeft() {
		currentListeners--;
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, name);
		if (name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + getStatusLine() + "</body></html>";
		send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	// Sends silence for streamMillis at the stream's bitrate; the listener counts while the connection is open.
	private void serveStream(HttpExchange exchange) throws IOException {
		listenerJoined();
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			byte[] chunk = new byte[bitrate * 1000 / 8 / 10];
			try (OutputStream out = exchange.getResponseBody()) {
				for (long sent = 0; sent < streamMillis; sent += 100) {
					out.write(chunk);
					out.flush();
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException | IOException e) {
			exchange.close();
		} finally {
			listenerLeft();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : "stubs/www");
		new RadioServer(port, folder).start();
		System.out.println("Serving " + folder.getAbsolutePath() + " on 127.0.0.1:" + port);
	}
}
