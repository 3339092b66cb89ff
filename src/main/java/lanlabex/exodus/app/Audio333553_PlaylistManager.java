/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in the volatile status field and in private shared preferences, so the static helpers such
 * as readStatus and isLoadingOrExpanding can check progress from any ContextWrapper without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * later expand and save requests read. Results go out as local broadcasts, so onCreate must set
 * broadcaster first. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the store and builder in use.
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

public class Audio333553_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, and every broadcast goes through it, so no handler can run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; only a successful load or expand replaces it
	 * here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; status mirrors the last setStatus value and is what the
	 * error and not-loaded broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistStore playlistLoader;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so for the rest of this
	 * instance later loads end as CANCELLED_LOADING and later expands as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	// ============================================================================================

	private static final String ACTION_PREFIX = "lanlabex.exodus.app.Audio333553.PlaylistManager.";
	/**
	 * Private preferences file whose single key STATUS holds the enum name written by setStatus.
	 */
	private static final String SHARED_PREFS = "lanlabex.exodus.app.Audio333553.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Request actions dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD = "lanlabex.exodus.app.Audio333553.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "lanlabex.exodus.app.Audio333553.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "lanlabex.exodus.app.Audio333553.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "lanlabex.exodus.app.Audio333553.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
	 * register with the local manager of the same process.
	 */
	private static final String BROADCAST_ERROR = "lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys read from request intents; EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are
	 * also written into the result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "lanlabex.exodus.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "lanlabex.exodus.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// ============================================================================================

	public Audio333553_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audio333553_PlaylistManager");
	}

	// ============================================================================================

	static Intent createLoadIntent(Context context, String uriString) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio333553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uriString);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is used
		// however old it is; without this extra onHandleIntent falls back to 86400000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ============================================================================================

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// ============================================================================================

	private Playlist loadPlaylist(String uriString, long maxAgeInMilliseconds) {
		// Kept in the field so onStartCommand and onDestroy can mark this load cancelled. Returns
		// a playlist only when the store loads with no error, is not cancelled, and passes the age
		// check; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or still
		// LOADING when the store was cancelled without an error.
		playlistLoader = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from when the request began, not from
				// when reading finished.
				long start = System.currentTimeMillis();
				playlistLoader.load(this, uriString);
				if (!playlistLoader.hasError() && (!playlistLoader.isCancelled())) {
					// Example: a timestamp 1000 ms before start gives age 1000, fresh under a
					// one-day limit. A timestamp later than start gives a negative age, which
					// counts as stale only when a positive limit is set.
					long ageInMillis = (start - playlistLoader.timestamp);
					if ((maxAgeInMilliseconds > 0) && ((ageInMillis < 0) || (ageInMillis > maxAgeInMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// ============================================================================================

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// ============================================================================================

	private void broadcastError(String filename, String playlistId) {
		// Carries the current status name, so receivers of the single ERROR action can tell which
		// step failed; filename and playlist id are added only when non-null.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	// ============================================================================================

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code seed the playlist that a later EXPAND or SAVE request works on.
		currentPlaylist = playlist;
	}

	// ============================================================================================

	private void savePlaylist(Playlist playlist, String uriString) {
		// A null playlist or a null or empty target fails at once with ERROR_SAVING and an ERROR
		// broadcast, without creating a store.
		if ((playlist == null) || (uriString == null) || ("".equals(uriString))) {
			// Must be a valid playlist with a valid name
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(uriString, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field like a load store, but onDestroy does not cancel it while status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, uriString);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast event
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, uriString);
				broadcaster.sendBroadcast(broadcast);
				// The early return means the error path below runs only after save throws an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(uriString, null);
		}
	}

	// ============================================================================================

	private void setStatus(PlaylistStatus status) {
		// The field is set first for in-process readers; commit writes synchronously on the worker
		// thread, so readStatus in other components sees the new value once this returns.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ((editor != null)) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	// ============================================================================================

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	// ============================================================================================

	static boolean isExpanding(ContextWrapper context) {
		// The status helpers read shared preferences, not the field, so they report the last
		// committed status even when no service instance is running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// ============================================================================================

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// ============================================================================================

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// ============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onHandleIntent, which sends every result through this manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// ============================================================================================

	@Override
	public void onDestroy() {
		// Be sure to cancel anything in progress
		// Don't cancel saving
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			// Marks the store cancelled through its state field; the load path then sees
			// isCancelled and reports CANCELLED_LOADING.
			playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// ============================================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and sets no status.
		if (intent != null) {
			String action = intent.getAction();
			// Switch depending on intent action
			if (ACTION_LOAD.equals(action)) {
				// Load playlist from URI string
				setStatus(PlaylistStatus.LOADING);
				String uriString = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent always sets 0.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((uriString != null) && (!"".equals(uriString))) {
					Playlist loadedPlaylist = loadPlaylist(uriString, maxAgeInMilliseconds);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel is dropped and never becomes currentPlaylist. The
					// expander flag can be left over from an earlier expand in the same instance.
					if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						// Load has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(uriString, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast event
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, uriString);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Broadcast event
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, uriString);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(uriString, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with track details
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the static reference, so a concurrent
				// setCurrentPlaylist cannot swap the playlist partway through the expand.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					String oldPlaylistId = expandingPlaylist.id;

					Playlist newPlaylist = null;

					// Expand with resources
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String uriString = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a missing filename passes
					// this check, and savePlaylist then turns it into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(uriString) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						newPlaylist = null;
						// Returns with status CANCELLED_EXPANDING; no builder is created and
						// currentPlaylist is left as it was.
						return;
					} else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Id, title, base URI, extension, MIME type, sort order and folder
							// come from the old playlist; only the tracks come from the resource
							// arrays.
							playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
							if (playlistExpander != null) {
								String[] fileResourceUris = resources.getStringArray(fileResId);
								String[] titleResources = resources.getStringArray(titleResId);
								String[] descriptionList = resources.getStringArray(descriptionResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								playlistExpander.baseUri = expandingPlaylist.baseUri;
								playlistExpander.fileExtension = expandingPlaylist.fileExtension;
								playlistExpander.mimeType = expandingPlaylist.mimeType;
								playlistExpander.sortOrder = expandingPlaylist.sortOrder;
								playlistExpander.key = expandingPlaylist.folder;
								newPlaylist = playlistExpander.addTracks(fileResourceUris, titleResources, descriptionList, trackTypes).build();
							}
						}
					}

					// A cancelled builder wins over a built playlist, so a result finished after a
					// cancel is discarded.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						// Expand has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist == null) {
						// Expand has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						// Expand was successful
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the EXPANDED broadcast goes out, and
						// only then does the optional save run.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Broadcast event
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Save if necessary
						if (saveAfterExpanding) {
							// Moves status on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, each with its own broadcast.
							savePlaylist(newPlaylist, uriString);
						}
					}
				} else {
					// Can't expand on nothing!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
				// ERROR_SAVING.
				String uriString = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, uriString);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// ============================================================================================

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancel
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Cancel the current operation
			cancelled = true;
			// Runs on the main thread before the intent is queued, so a cancel reaches a load or
			// expand that is already running on the worker thread.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels again any store read or write,
			// except during a save, and any pending or running builder.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and its ACTION_CANCEL branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
