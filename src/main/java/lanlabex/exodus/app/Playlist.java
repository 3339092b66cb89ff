/*
 * Keeps an ordered track list with a current index and moves through it by play order, which is
 * either the list order or a shuffled order starting at the current track, under the repeat mode.
 * PlaylistBuilder collects tracks, fetching each remote playlist entry and adding the tracks it
 * lists, and build() copies them and the metadata into a Playlist. PlaylistStore writes a Playlist
 * as JSON to the app's files dir, and once load() has parsed such a file, createPlaylist()
 * rebuilds one from it.
 */
package lanlabex.exodus.app;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	// MANUAL is a user's "next"; AUTOMATIC follows the end of a track and honours the repeat mode.
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String title;
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String description, author, copyright, homepage, language, version, imageUrl, link, creator, info, annotation,
			image, album, artist, artwork, baseUri, fileExtension, mimeType, sortOrder, sourceDir, folderName, titlePrefix,
			trackTypePrefix;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track; the constructor starts at 0 unless the list is empty.
	 */
	private int currentIndex;
	/**
	 * A permutation of item indices made by shuffle(); playOrder() uses it only in SHUFFLE mode
	 * and only while its length still equals the list size.
	 */
	private int[] order;

	Playlist(List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index out of range clears the current track instead of throwing: on three items, 5 gives
	 * -1.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only ids are compared, and a playlist without an id matches none.
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		return matches(playlist) && currentIndex == playlist.currentIndex && hasSameOrder(playlist);
	}

	/**
	 * Compares the effective play orders first, then the items position by position with isSameAs.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size() || !Arrays.equals(playOrder(), other.playOrder())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	// Shuffling draws a new play order that starts at the current track; the list itself keeps its order.
	public void shuffle() {
		// Example with four items and current index 2: rest is [0, 1, 3], shuffled say to [3, 0,
		// 1], and the order becomes [2, 3, 0, 1]. With no current track all indices are shuffled.
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		if (currentIndex != -1) {
			rest.add(0, currentIndex);
		}
		order = new int[rest.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rest.get(i);
		}
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Where the current track sits in the play order; -1 when there is none.
	 */
	private int playPosition(int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With order [2, 3, 0, 1] and current 3 the previous track is 2. From the first position, or
	 * with no current track, ALL_TRACKS wraps to the last entry (1) and other modes go to the
	 * first (2); an empty list is left unchanged.
	 */
	public void previous() {
		int[] playOrder = playOrder();
		int position = playPosition(playOrder);
		if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS && playOrder.length > 0) {
			currentIndex = playOrder[playOrder.length - 1];
		} else if (playOrder.length > 0) {
			currentIndex = playOrder[0];
		}
	}

	// At the end of the play order a manual advance wraps around; an automatic one wraps only when repeating all
	// tracks and otherwise leaves no current track.
	public void advance(AdvanceMode mode) {
		// Trace with order [2, 3, 0, 1] and current 1, the last position: MANUAL goes to 2, and
		// AUTOMATIC goes to 2 under ALL_TRACKS and to -1 otherwise. With no current track the
		// position is -1, so any advance starts at the first entry of the play order.
		int[] playOrder = playOrder();
		int position = playPosition(playOrder);
		if (playOrder.length == 0) {
			currentIndex = -1;
		} else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		} else if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
		} else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
		} else {
			currentIndex = -1;
		}
	}

	public static void checkConsistency() {
	}

	/**
	 * True when any entry's type name maps to PLAYLIST, that is when addTracks would fetch a
	 * remote list for it.
	 */
	public static boolean isExpandable(Context context, int typesArray, int filesArray) {
		for (String type : context.getResources().getStringArray(typesArray)) {
			if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	// ============================================================================================

	public static class PlaylistBuilder {

		public String key;
		public String id;
		public String title;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, author, copyright, homepage, language, version, imageUrl, link, creator, info,
				annotation, image, album, artist, artwork, baseUri, fileExtension, mimeType, sortOrder, sourceDir,
				folderName, titlePrefix, trackTypePrefix;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * pending stays true until build() is called; these three flags are volatile so a thread
		 * calling cancel() or polling isRunning() sees the building thread's changes.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * The four arrays are read in parallel by index, so titles, descriptions and types need at
		 * least as many entries as files. PLAYLIST entries are added as they are, without
		 * fetching.
		 */
		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			String[] fileNames = resources.getStringArray(files);
			String[] titleNames = resources.getStringArray(titles);
			String[] descriptionTexts = resources.getStringArray(descriptions);
			String[] typeNames = resources.getStringArray(types);
			for (int i = 0; i < fileNames.length; i++) {
				items.add(new AudioItem(fileNames[i], titleNames[i], descriptionTexts[i], AudioItem.TrackType.fromName(typeNames[i])));
			}
			return this;
		}

		// A remote playlist entry is fetched and replaced by the tracks it lists.
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				// A cancel stops the loop before the next entry; tracks already added stay, but
				// build() returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						try {
							// A failed fetch marks the build as failed, but the remaining entries
							// are still read.
							items.addAll(readRemotePlaylist(files[i], descriptions[i]));
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
						}
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * Reads an M3U-style list: the text after the first comma of an #EXTINF line titles the
		 * next URI line, other # lines and blank lines are skipped, and each entry gets the
		 * playlist entry's description and type FILE.
		 */
		private static List<AudioItem> readRemotePlaylist(String address, String description) throws IOException {
			List<AudioItem> entries = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String entryTitle = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						String uri = new URL(new URL(address), line).toString();
						String name = entryTitle != null ? entryTitle : uri.substring(uri.lastIndexOf('/') + 1);
						entries.add(new AudioItem(uri, name, description, AudioItem.TrackType.FILE));
						entryTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}

		// Returns null when a remote playlist could not be read or the build was cancelled.
		public Playlist build() {
			pending = false;
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.folder = key;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.description = description; playlist.author = author; playlist.copyright = copyright;
			playlist.homepage = homepage; playlist.language = language; playlist.version = version;
			playlist.imageUrl = imageUrl; playlist.link = link; playlist.creator = creator; playlist.info = info;
			playlist.annotation = annotation; playlist.image = image; playlist.album = album; playlist.artist = artist;
			playlist.artwork = artwork; playlist.baseUri = baseUri; playlist.fileExtension = fileExtension;
			playlist.mimeType = mimeType; playlist.sortOrder = sortOrder; playlist.sourceDir = sourceDir;
			playlist.folderName = folderName; playlist.titlePrefix = titlePrefix; playlist.trackTypePrefix = trackTypePrefix;
			// Shuffling runs after the constructor set the current index to 0, so the shuffled
			// order starts with the first track.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	// ============================================================================================

	// Keeps a playlist as JSON in a file of the app's files dir.
	public static class PlaylistStore {

		public enum PlaylistStoreState {
			IDLE, READING, WRITING, DONE, ERROR, CANCELLED
		}

		/**
		 * volatile so a state change made on another thread, such as CANCELLED, is seen by a load
		 * in progress.
		 */
		public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
			this(null);
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String file) throws IOException {
			state = PlaylistStoreState.READING;
			File source = new File(context.getFilesDir(), file);
			if (!source.exists()) {
				state = PlaylistStoreState.IDLE;
				throw new FileNotFoundException(source.getPath());
			}
			byte[] data = new byte[(int) source.length()];
			try (InputStream in = new FileInputStream(source)) {
				int read = 0;
				// The read stops early once state is CANCELLED; load then returns without parsing
				// and the state stays CANCELLED. A read IOException propagates with the state left
				// at READING.
				while (read < data.length && state != PlaylistStoreState.CANCELLED) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			}
			if (state == PlaylistStoreState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(new String(data, StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				state = PlaylistStoreState.DONE;
			} catch (JSONException e) {
				state = PlaylistStoreState.ERROR;
			}
		}

		/**
		 * Needs json from a load() that reached DONE. A missing uri, type, repeatMode, shuffleMode
		 * or currentIndex sets ERROR and returns null; a missing id, title or folder becomes null,
		 * and a stored index out of range becomes -1.
		 */
		public Playlist createPlaylist(Context context) {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
							AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				// The shuffled play order is not stored, so a restored SHUFFLE playlist follows
				// the list order until shuffle() is called.
				Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.setCurrentIndex(json.getInt("currentIndex"));
				return result;
			} catch (JSONException e) {
				state = PlaylistStoreState.ERROR;
				return null;
			}
		}

		/**
		 * Replaces the whole file with the JSON. A JSONException becomes an IOException with state
		 * ERROR; a write failure propagates with the state left at WRITING.
		 */
		public void save(Context context, String file) throws IOException {
			state = PlaylistStoreState.WRITING;
			try {
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				// org.json drops a key put with a null value, so a null id, title or folder is
				// omitted and createPlaylist reads it back as null. currentIndex is saved as it
				// stands, -1 when no track is current.
				JSONObject out = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
						.put("timestamp", System.currentTimeMillis()).put("tracks", tracks);
				try (OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), file))) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = PlaylistStoreState.DONE;
			} catch (JSONException e) {
				state = PlaylistStoreState.ERROR;
				throw new IOException(e);
			}
		}

		public boolean hasError() {
			return state == PlaylistStoreState.ERROR;
		}

		public boolean isCancelled() {
			return state == PlaylistStoreState.CANCELLED;
		}

		public boolean isReading() {
			return state == PlaylistStoreState.READING;
		}

		public boolean isWriting() {
			return state == PlaylistStoreState.WRITING;
		}
	}
}
