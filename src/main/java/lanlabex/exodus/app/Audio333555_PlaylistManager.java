/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, handling one
 * queued intent at a time, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions: LOAD goes through loadPlaylist and a
 * PlaylistStore, EXPAND rebuilds currentPlaylist from string-array resources with a
 * PlaylistBuilder and may then call savePlaylist, and SAVE writes currentPlaylist. Every phase
 * change goes through setStatus, which persists the status in private SharedPreferences so the
 * static readStatus helpers can query it without a service instance. A CANCEL intent is acted on
 * in onStartCommand on the main thread, where it flags the volatile fields the worker checks
 * between steps.
 */
package lanlabex.exodus.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio333555_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; EXPAND uses it as the template, SAVE writes
	 * it, and successful LOAD or EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here.
	 */
	private volatile boolean cancelled;

	public Audio333555_PlaylistManager() {
		super("Audio333555_PlaylistManager");
		return;
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent serviceIntent = new Intent("lanlabex.exodus.app.Audio333555.PlaylistManager.action.LOAD", null, ctx, Audio333555_PlaylistManager.class);
		serviceIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, which rejects only when maxage >
		// 0; an intent without this extra gets a one-day limit instead.
		serviceIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return serviceIntent;
	}

	public static String getPackagePrefix() {
		return "lanlabex.exodus.app.Audio333555.PlaylistManager.";
	}

	/**
	 * Returns null on a missing file, read error, cancellation or stale data, with status already
	 * set to say which (cancellation alone leaves it at LOADING). Example: with maxage 86400000
	 * and a file stamped two days earlier, age is 172800000 > maxage, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) {
		Playlist restoredPlaylist = null;
		// Stored in the field before load() so a CANCEL arriving mid-read can mark this same store
		// cancelled.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.hasError()) || (loader.isCancelled())) {
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return restoredPlaylist;
				}
				final long age = now - loader.timestamp;
				// A positive maxage rejects playlists that are too old or dated in the future
				if (maxage > 0) {
					// A negative age means the saved timestamp is later than now.
					if ((age < 0) || (age > maxage)) {
						setStatus(PlaylistStatus.STALE);
						restoredPlaylist = null;
						return restoredPlaylist;
					}
				}
				restoredPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(restoredPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return restoredPlaylist;
	}

	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = ctx.getSharedPreferences("lanlabex.exodus.app.Audio333555.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, copied from the status field, so
	 * setStatus must run before this; filename and id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) errorIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", filename);
		if (id != null) errorIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(errorIntent);
		return;
	}

	static void setCurrentPlaylist(final Playlist current) {
		currentPlaylist = current;
		return;
	}

	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path below, as
		// does an IOException; only a successful save returns early.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * The field is updated first for this instance; commit() writes the preferences synchronously,
	 * so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("lanlabex.exodus.app.Audio333555.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = null;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
		return;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so callers can use them without
	 * holding the service.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		return;
	}

	@Override
	public void onDestroy() {
		// A store in the middle of a save is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.isReading()) || (loader.isWriting()))) {
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
		return;
	}

	@Override
	protected void onHandleIntent(final Intent mgrIntent) {
		if (mgrIntent != null) {
			final String action = mgrIntent.getAction();
			if ("lanlabex.exodus.app.Audio333555.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = mgrIntent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME");
				// Missing extra means a 24-hour limit (86400000 ms).
				final long max_age = mgrIntent.getLongExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist restoredPlaylist = loadPlaylist(filename, max_age);
					// Checked whatever loadPlaylist returned, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist was built.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (restoredPlaylist != null) {
						if (restoredPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = restoredPlaylist;
							loadedIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID", restoredPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					} 
					// STATUS here is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
					// or LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("lanlabex.exodus.app.Audio333555.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String id = null;
				Playlist newPlaylist = null;
				// Taken once so the whole build uses one template even if setCurrentPlaylist runs
				// meanwhile.
				Playlist template = currentPlaylist;
				if (template != null) {
					id = template.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = mgrIntent.getIntExtra("lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = mgrIntent.getIntExtra("lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = mgrIntent.getIntExtra("lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = mgrIntent.getIntExtra("lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String path = mgrIntent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// "".equals(null) is false, so a null path still reads the flag; savePlaylist
					// then rejects the null filename with ERROR_SAVING.
					if (!"".equals(path)) {
						saveAfterExpanding = mgrIntent.getBooleanExtra("lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(template.id, template.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId);
								expander.sourceDir = template.sourceDir;
								expander.folderName = template.folderName;
								expander.titlePrefix = template.titlePrefix;
								expander.trackTypePrefix = template.trackTypePrefix;
								// Copying these template fields gives the expanded playlist the
								// template's id, title and folder settings.
								expander.key = template.folder;
								newPlaylist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation during the build wins over a built playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					// Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
					// broadcast, then the optional save moves status on to SAVING and SAVED or
					// ERROR_SAVING.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent expIntent = new Intent();
							expIntent.setAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expIntent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(expIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, path);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("lanlabex.exodus.app.Audio333555.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well because savePlaylist sets SAVING only when its arguments pass
				// its checks.
				setStatus(PlaylistStatus.SAVING);
				final String filename = mgrIntent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("lanlabex.exodus.app.Audio333555.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel action is handled in onStartCommand.
			}
		}
		return;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if ((action != null) && ("lanlabex.exodus.app.Audio333555.PlaylistManager.action.CANCEL".equals(action))) {
	        	cancelled = true;
		        if (loader != null) {
		        	loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		        }
		        if (expander != null) {
		        	expander.cancel();
		        }
		        // stopSelf leads to onDestroy, which cancels the builder again if it is still
		        // running or pending.
		        stopSelf();
	        } 
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
