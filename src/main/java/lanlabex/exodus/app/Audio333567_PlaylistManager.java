/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time. Each step records a PlaylistStatus in private shared preferences and reports its outcome
 * through local broadcasts. Load and expand replace the static currentPlaylist, and save writes it
 * to a file. Cancel requests arrive through onStartCommand on the main thread, which marks the
 * volatile loader and expander as cancelled while a request may still be running. The static
 * readers let other components query the last recorded status.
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

public class Audio333567_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore loader;

	private static final String ACTION_PREFIX = "lanlabex.exodus.app.Audio333567.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "lanlabex.exodus.app.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PREFS = "lanlabex.exodus.app.Audio333567.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; load and expand replace it, setCurrentPlaylist
	 * lets other code set it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;

	public Audio333567_PlaylistManager() {
		super("Audio333567_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * is above zero.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio333567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, leaving the cause in
	 * status; only a fresh, error-free load builds a playlist. With maxAge 86,400,000 (24 hours)
	 * and a file timestamp 25 hours old, age is 90,000,000, so status becomes STALE. A timestamp
	 * in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStore();
		if(this.loader != null) {
			try {
				// Captured before reading, so time spent in load does not count toward the
				// playlist's age.
				final long timeLoaded = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasError()) {
					final long age = timeLoaded - this.loader.timestamp;
					if((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						// Playlist is too stale
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent assigns
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				} else if(this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			String statusName = prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Sends the current status name so receivers can tell failures apart, so callers must call
	 * setStatus first.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistStore(playlist);
			if(this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				saved = true;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		if(saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the static readers see the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString(PREF_PLAYLIST_MANAGER_STATUS, this.status.name());
				prefsEdit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted value, so they report the last recorded status even after this
	 * service instance has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Prevent cancelling a save
		if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
			// Loader cancellation is skipped while SAVING so a write in progress finishes. The
			// expander is cancelled only if it is still running or pending.
			this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Actions other than load, expand and save, including CANCEL, fall
	 * through with no effect.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			Playlist newPlaylist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24 hours, which is 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * (60L * (60L * 1000L))));
				if((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					newPlaylist = this.loadPlaylist(filename, maxAge);
					// Any of the three cancel signals wins over a loaded playlist, so that
					// playlist never becomes current here.
					if(this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(newPlaylist != null) {
						if(newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a cancel inside the store.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist is current. Without one, it fails with
				// ERROR_EXPANDING and no id.
				Playlist basePlaylist = currentPlaylist;
				String playlistID = null;
				if(basePlaylist != null) {
					playlistID = basePlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still passes this test, because "".equals(null) is false.
					// The save flag can then be read, and savePlaylist rejects the null name with
					// ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel received before building starts stops expansion without touching
					// resources.
					if(this.cancelled) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
						return;
					} else if(basePlaylist != null) {
						Resources r = this.getResources();
						if(r != null) {
							// The builder keeps the base playlist's id and title and copies its
							// metadata, with folder going into key. The four resource arrays
							// supply the tracks passed to addTracks.
							this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if(this.expander != null) {
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descrs = r.getStringArray(descrsResID);
								String[] types = r.getStringArray(typesResID);
								this.expander.description = basePlaylist.description;
								this.expander.language = basePlaylist.language;
								this.expander.author = basePlaylist.author;
								this.expander.version = basePlaylist.version;
								this.expander.key = basePlaylist.folder;
								newPlaylist = this.expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}
					// A cancel during building wins over a result, so a built playlist is dropped.
					if((this.expander != null) && this.expander.isCancelled()) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					} else if(newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and currentPlaylist is replaced
						// afterwards.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService.onPlaylistExpanded has received the
							// new playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
						// and sends its own broadcast.
						if(saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				this.savePlaylist(currentPlaylist, filename);
			}
		} // End if intent valid
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL take
	 * effect while another request is still being handled. The cancelled flag is never cleared, so
	 * it also affects later intents handled by this instance. The CANCEL intent is still queued
	 * afterwards, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
