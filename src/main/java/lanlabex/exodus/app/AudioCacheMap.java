package lanlabex.exodus.app;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Download URI -> CacheItem for one cache file. A map is shared through AudioCacheService's
 * registry with the loader, saver and updater services, so access is synchronized. Setters create
 * the entry for an unknown key.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean didDelete);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile PlaylistLoader.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	// A copy, so the caller sees the entry as it was when read.
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.saved;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setDownloaded(String key, boolean saved) {
		item(key).saved = saved;
	}

	// The status listener hears of actual changes only.
	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			changed = item.state != state;
			item.state = state;
		}
		PlaylistLoader.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	// A file that a new path replaces can no longer be reached through the map, so it is deleted.
	public void setPath(String key, String path) {
		String oldPath;
		synchronized (this) {
			CacheItem item = item(key);
			oldPath = item.fileName;
			item.fileName = path;
		}
		if (oldPath.length() > 0 && !oldPath.equals(path)) {
			File file = new File(oldPath);
			if (file.exists()) {
				boolean didDelete = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(key, oldPath, didDelete);
				}
			}
		}
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/lanlabex.exodus.app/cache/audio").getPath();
	}

	// The key's last path segment in the cache directory, numbered when that name is taken.
	public synchronized String createPath(String key) {
		String name = key.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "audio";
		}
		File directory = new File(getDirectory());
		File file = new File(directory, name);
		for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
			file = new File(directory, i + "_" + name);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	// Entries of the other map are added; one already here is replaced only by a downloaded one.
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				if (!items.containsKey(entry.getKey()) || entry.getValue().saved) {
					items.put(entry.getKey(), new CacheItem(entry.getValue()));
				}
			}
		}
	}

	// One line per entry: key, path, saved flag and state, separated by tabs.
	synchronized void writeTo(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.saved + "\t" + item.state.name() + "\n");
		}
		writer.flush();
	}

	synchronized void readFrom(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] fields = line.split("\t", -1);
			CacheItem item = item(fields[0]);
			item.fileName = fields[1];
			item.saved = Boolean.parseBoolean(fields[2]);
			item.state = CacheItem.CacheState.valueOf(fields[3]);
		}
	}
}
