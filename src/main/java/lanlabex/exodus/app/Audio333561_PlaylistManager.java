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
 * Load, expand and save playlists.
 *
 * <p>To load a playlist, send it a "lanlabex.exodus.app.Audio333561.PlaylistManager.action.LOAD"
 * intent with a "lanlabex.exodus.app.PlaylistManager.extra.FILENAME" field whose value is the
 * local filename of the playlist.
 * </p>
 * <p>To tell a loaded playlist to expand, send it an
 * "lanlabex.exodus.app.Audio333561.PlaylistManager.action.EXPAND" intent with a
 * "lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID" field whose value is the resource ID
 * of the list of files, while setting other extra fields as appropriate.
 * </p>
 * <p>To tell a playlist to save itself, send it an
 * "lanlabex.exodus.app.Audio333561.PlaylistManager.action.SAVE" intent with a
 * "lanlabex.exodus.app.PlaylistManager.extra.FILENAME" field whose value is the filename under
 * which to save the playlist.
 * </p>
 * <p>To cancel loading or expanding, send it a
 * "lanlabex.exodus.app.Audio333561.PlaylistManager.action.CANCEL" intent.
 * </p>
 * <p>The following local broadcasts (prefix "lanlabex.exodus.app.Audio333561.PlaylistManager.")
 * are sent:
 * <ul>
 * <li>broadcast.PLAYLIST_LOADED</li>
 * <li>broadcast.PLAYLIST_NOT_LOADED</li>
 * <li>broadcast.PLAYLIST_EXPANDED</li>
 * <li>broadcast.PLAYLIST_SAVED</li>
 * <li>broadcast.ERROR</li>
 * </ul>
 * </p>
 * <p>When receiving broadcasts, the following Intent extras (prefix
 * "lanlabex.exodus.app.PlaylistManager.") may be available:
 * <ul>
 * <li>extra.FILENAME - the name of the playlist file if loading or saving</li>
 * <li>extra.PLAYLIST_ID - the ID of the playlist</li>
 * <li>extra.STATUS - if the playlist was not loaded successfully,
 *      the reason why not</li>
 * </ul>
 * @see lanlabex.exodus.app.Playlist
 */
public class Audio333561_PlaylistManager extends IntentService {
    /** Playlist currently in use */
    private static Playlist currentPlaylist;

    /** Current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The object used to load and save playlists */
    private volatile Playlist.PlaylistStore playlistLoader;

    /** The object used to expand loaded playlists */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /** Set when asked to cancel */
    private volatile boolean cancelled;

    /** Use to broadcast events */
    private LocalBroadcastManager broadcaster;
    
    /** List of actions the receiver can process */
    private static final String ACTION_CANCEL = "lanlabex.exodus.app.Audio333561.PlaylistManager.action.CANCEL";
    /**
     * Load, expand and save run one at a time on the service's worker thread. Cancel is acted on
     * in onStartCommand on the main thread, which is why the shared fields are volatile.
     */
    private static final String ACTION_EXPAND = "lanlabex.exodus.app.Audio333561.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "lanlabex.exodus.app.Audio333561.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "lanlabex.exodus.app.Audio333561.PlaylistManager.action.SAVE";

    /** Action for broadcasts */
    private static final String BROADCAST_ERROR = "lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Items found in the Intent */
    private static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "lanlabex.exodus.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "lanlabex.exodus.app.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of private Shared Preferences file */
    private static final String SHARED_PREFERENCES = "lanlabex.exodus.app.Audio333561.PlaylistManager";

    /** Preference names */
    private static final String PREFERENCE_STATUS = "STATUS";

    /** Get the common prefix used for this service's actions and broadcasts. */
    public static String getPrefix() {
        // This matches the start of every ACTION_ and BROADCAST_ name but not the EXTRA_ names,
        // which lack the "Audio333561." part.
        return "lanlabex.exodus.app.Audio333561.PlaylistManager.";
    }
    
    /**
     * Create a new instance of the service.  A name must be passed for the thread to be created
     * that this service runs on.
     */
    public Audio333561_PlaylistManager() {
        super("Audio333561_PlaylistManager");
    }

    /**
     * Construct an Intent to load the playlist with the given filename.
     *  
     * @param filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio333561_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // load regardless of age
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Try to load a playlist from the given file.
     * @param filename The playlist filename to load
     * @param maxAge The maximum age, in milliseconds, to allow the file to reach;
     * pass 0 to ignore age
     * @return Playlist or null if cannot be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now;
        long age;
        Playlist playlist = null;
        // Each load gets a new store in this field so that onStartCommand and onDestroy can reach
        // it and cancel it while load() is still running.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began
                // rather than when it ended.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel, null is returned and the status is left as the caller set it. On a
                // read error, null is returned with ERROR_LOADING.
                if (playlistLoader.isCancelled()) {
                    // cancelled
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    age = now - playlistLoader.timestamp;
                    // The age check applies only when maxAge > 0. A saved time in the future
                    // counts as stale. With the one-day default of 86,400,000 ms, a file saved 25
                    // hours ago (90,000,000 ms) is STALE.
                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the last load/save/expansion activity, as stored in a
     * SharedPreferences file.
     * @param contextWrapper
     * @return PlaylistStatus 
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 

        // This is static and reads the persisted value, so callers need no service instance. It
        // may hold the status left by an earlier instance.
        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if ((pref != null) && pref.contains(PREFERENCE_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcast that an error occurred.
     *
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status is current, so callers must call setStatus before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set the current playlist.
     * @param newPlaylist
     */
    static void setPlaylist(Playlist newPlaylist) {
        // The field is static, so it is shared by every instance and by callers of getPlaylist.
        currentPlaylist = newPlaylist;
    }
    
    /**
     * Try to save the given playlist to the given filename
     * @param playlist to save
     * @param filename under which to save playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails without touching any file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loading store, so a cancel during a save targets this one.
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }; 
    
    /**
     * Set this service's new status
     * @param status
     */    
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in the field, for broadcasts, and in preferences, for the static
        // getStatus.
        this.status = status;
        // store the status so that getStatus can read it
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus on another
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Retrieve the current playlist.
     * @return
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Are we currently expanding?
     * @return
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Are we currently loading or expanding?
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Are we currently saving or expanding?
     * @return
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app's own process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * This runs on the main thread, possibly while the worker is still inside load, save or
     * expand.
     */
    @Override
    /** Cleanup */
    public void onDestroy() {
        // don't cancel saving of playlist by user
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        // cancel expanding in all cases
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();            
        }
        super.onDestroy();
    }
    
    @Override
    /** Do whatever has been asked */
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            Playlist playlist;
            long maxAge;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // set its presumptive status
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to 1000*60*60*24 = 86,400,000
                // ms, which is one day. createLoadIntent passes 0 to skip the check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A missing or empty filename reports ERROR_LOADING without calling loadPlaylist.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING whatever loadPlaylist set.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // interrupted, cancelled, am shutting down
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before broadcasting, so receivers that call
                            // getPlaylist get the new playlist.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The status is set before currentPlaylist is checked, so every path below
                // overwrites EXPANDING with its outcome.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The ID is kept so that error broadcasts name the playlist that expansion
                    // started from.
                    String originalPlaylistId = playlist.id;
                    // Each resource ID defaults to 0, which is not a valid resource.
                    // getStringArray then throws Resources.NotFoundException, so all four extras
                    // must be supplied.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. The save then fails in savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Playlist expandedPlaylist = null;
                    // This handles a cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // cancelled, am shutting down
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            // load old playlist
                            Resources res = getResources();
                            if (res != null) {
                                // create playlist expander
                                playlistExpander =
                                    new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    // read input files
                                    files = res.getStringArray(filesId);
                                    titles = res.getStringArray(titlesId);
                                    descriptions = res.getStringArray(descriptionsId);
                                    trackTypes = res.getStringArray(trackTypesId);
                                    // copy properties over from the given playlist
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.info = playlist.info;
                                    playlistExpander.annotation = playlist.annotation;
                                    playlistExpander.image = playlist.image;
                                    playlistExpander.key = playlist.folder;
                                    // do the expansion and get the expanded playlist
                                    expandedPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // This is checked even after expand() returns, so a cancel during expansion
                    // wins over a built result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // interrupted, cancelled, am shutting down
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist is set before broadcasting, so receivers
                                // calling getPlaylist see it.
                                setPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING. A save failure is reported after the EXPANDED
                            // broadcast has already been sent.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist repeats this status and replaces it with ERROR_SAVING if there is
                // no playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    /** Handle instructions to cancel where they arrive */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) 
        {
            // tell any running task to cancel itself
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping triggers onDestroy, which cancels again, except for a save in progress.
            stopSelf();
        }
        // The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
