/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A successful load or expand stores its result in the
 * static current playlist, which later expand and save requests read, so a load must succeed
 * before either of those has anything to work on. Each phase is written both to the status field
 * and to private shared preferences, where other components query it through the static status
 * helpers. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander to stop.
 */
package lanlabex.exodus.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and saving
 * requests run in a background thread.
 * 
 */
public class Audio333554_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances; set by a successful load or expand, or by setCurrentPlaylist, and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Also names the shared-preferences file that holds the persisted status.
	 */
	private static final String ACTION_PREFIX = "lanlabex.exodus.app.Audio333554.PlaylistManager";
	private static final String EXTRA_PREFIX = "lanlabex.exodus.app.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Creates an intent that starts this service to load the playlist from the given file,
	 * regardless of the age of the stored playlist.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so any stored file is
		// accepted.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio333554_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio333554_PlaylistManager() {
		super("Audio333554_PlaylistManager");
	}

	/**
	 * The trailing dot matches the start of every action and broadcast name defined in this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Handles the action for this intent in a background thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, the limit defaults to one day, 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// A null result covers stale, missing, unreadable and cancelled files;
					// loadPlaylist has already set the matching status, which the not-loaded
					// broadcast carries.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result: even when a playlist came back, a cancel
					// flag on the service, loader or expander turns the outcome into
					// CANCELLED_LOADING and an error broadcast.
					if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(filename);
					
				}
				else {
					// A null or empty filename fails at once without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load or expand stored; if there is none,
				// it reports ERROR_EXPANDING with no playlist id.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag extra and a filename other than the
					// empty string.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder copies the loaded playlist's id, title and descriptive
							// fields, and uses its folder as the key. Its tracks come from four
							// parallel string-array resources named by the extras.
							playlistExpander = new Playlist.PlaylistBuilder(
								loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								final String[] filesArr = resources.getStringArray(filesResId);
								final String[] titlesArr = resources.getStringArray(titlesResId);
								final String[] descriptionsArr = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArr = resources.getStringArray(trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.copyright = loadedPlaylist.copyright;
								playlistExpander.homepage = loadedPlaylist.homepage; 
								playlistExpander.key = loadedPlaylist.folder;
								playlist = playlistExpander.addTracks(
										filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
							}
						}
					}
					// The expander's cancel flag is checked before the result, so a cancel during
					// addTracks or build reports CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the new playlist before listeners get the
						// expanded broadcast, and the optional save runs last on the same worker.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfter)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; savePlaylist reports ERROR_SAVING if there is
				// none or the filename is empty.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only through this local manager, so they stay within the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
	@Override
	public void onDestroy() {
		// An in-progress read or write is marked cancelled unless the status is SAVING, so a
		// running save is left alone.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link android.content.Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.
     */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// by one and would see this intent only after the current job ends. The intent is still
		// passed on to super and later ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status the worker last committed; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers why the load failed, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each id extra is added only when known, so receivers must allow for both to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes the current one before listeners hear of it, so a receiver can
			// fetch it through getCurrentPlaylist.
			Audio333554_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio333554_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next step,
				// such as a broadcast, runs.
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) try {
			// Age is measured from just before the read. For example, a file stamped 1,000 ms that
			// is read at 86,402,000 ms has an age of 86,401,000, which is over the one-day
			// default, so it is STALE. A stamp in the future also counts as stale.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On cancel or read error, null is returned; a read error sets ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
				if (playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancel alone leaves the status at LOADING, so onHandleIntent's cancel check
				// can set CANCELLED_LOADING.
				return ret;
			}
			else {
				final long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				else {
					// Only a fresh read builds the playlist and notifies AudioService; it becomes
					// current only when broadcastPlaylistLoaded stores it.
					ret = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			}
		}
		catch (final FileNotFoundException x) {
			// FileNotFoundException is caught ahead of IOException, its superclass, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by a store wrapping the playlist, so a cancel arriving now
			// targets the save.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail below, which every other path reaches.
				return;
			}
			catch (final IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* package */ static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		// These helpers read the persisted status rather than the field, so they work from any
		// context without a service instance.
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* package */ static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* package */ static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
}
