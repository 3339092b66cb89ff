/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts named from ACTION_PREFIX plus "broadcast." plus a
 * name. Progress lives in the status field and is mirrored into private SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isBusy helpers can answer without a service
 * instance. The static currentPlaylist holds the last loaded or expanded playlist and is the input
 * for expand and save, so a load must succeed before either has anything to work on. Cancel
 * requests are acted on in onStartCommand on the main thread, flagging the running loader or
 * expander instead of waiting in the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio333570_PlaylistManager extends IntentService {

    /**
     * Every action string below is built from this prefix, so changing it renames all actions and
     * broadcasts that senders and receivers match on.
     */
    public static String getActionPrefix() {
        return "lanlabex.exodus.app.Audio333570.PlaylistManager.";
    }

    /**
     * Broadcast actions are ACTION_PREFIX + "broadcast." + a name, e.g.
     * "lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.ERROR".
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String BROADCAST_PREFIX = "broadcast.";

    /**
     * Request actions; onHandleIntent handles each one except ACTION_CANCEL, which onStartCommand
     * acts on before it is queued.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use a prefix without the Audio333570 segment, unlike the actions, so senders and
     * receivers must use these constants rather than rebuild the strings.
     */
    public static final String EXTRA_FILENAME = "lanlabex.exodus.app.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "lanlabex.exodus.app.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file whose "STATUS" entry holds the name of the latest
     * PlaylistStatus.
     */
    private static final String PLAYLIST_MANAGER_PREF_KEY = "lanlabex.exodus.app.Audio333570.PlaylistManager";

    /**
     * An intent built by hand without the max-age extra gets a 24-hour limit in onHandleIntent;
     * this one loads the file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio333570_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // 0 disables the age check
        return i;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; updateStatus is the only writer.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // for canceling load/expansion
    private volatile Playlist.PlaylistStore loader;
    /**
     * These point at the most recent store and builder; savePlaylist also reuses loader, so a
     * cancel arriving during a save reaches the save.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand; load and expand read it on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    public Audio333570_PlaylistManager() {
        super("Audio333570_PlaylistManager");
    }

    /**
     * Writes both the field and the preference; commit writes synchronously, so a readStatus call
     * made after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * With no stored status this returns UNKNOWN. A stored name that no longer matches a
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusEnum = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusEnum;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio333570_PlaylistManager.currentPlaylist = playlist;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading as well as LOADING itself; SAVING and the finished or error
        // statuses do not.
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isBusy(ContextWrapper context) {
        // Busy means saving or expanding; a plain LOADING status is not busy.
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this local manager, so replies reach only
        // receivers registered in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading, cancel it, UNLESS saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        // if it's busy expanding, cancel it
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work so readStatus reports LOADING while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 86400000 ms, that is 24 hours;
                // createLoadIntent always passes 0 instead.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                boolean canceled;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // The cancel flag and both cancelled states are read after the load returns,
                    // so a cancel that arrives mid-load discards whatever was produced.
                    canceled = cancelled || ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()));
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (canceled) { // don't use intermediate result if canceled
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist that later expand
						// and save requests use.
						currentPlaylist = playlist;
                        reply.putExtra(EXTRA_FILENAME, filename);
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {  // not loaded
                    // The reply carries the status loadPlaylist left, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_STATUS, status.name());
                    reply.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(reply);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Without a prior successful load this is null and the request ends with
                // ERROR_EXPANDING and an ERROR broadcast carrying no filename or id.
                Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                boolean success = false;
                String filename = "";
                boolean saveAfterExpanding = false;
                if (inputPlaylist != null) {
                    String inputId = inputPlaylist.id;
                    // Each id must name a string array resource; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names none, such as the default
                    // 0, and nothing here catches it.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a non-empty filename; a missing
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (inputPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String playlistId = inputPlaylist.id;
                                // The builder keeps the input's id and title, copies its other
                                // metadata with the folder going into key, then appends tracks
                                // from the four arrays.
                                expander = new Playlist.PlaylistBuilder(playlistId, inputPlaylist.title);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.description = inputPlaylist.description;
                                    expander.language = inputPlaylist.language;
                                    expander.author = inputPlaylist.author;
                                    expander.imageUrl = inputPlaylist.imageUrl;
                                    expander.key = inputPlaylist.folder;
                                    outputPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputId);
                        return;
                    }
                    // Checked after build returns, so a cancel during expansion discards the built
                    // playlist instead of publishing it.
                    if (expander != null && expander.isCancelled()) { // don't use intermediate result if canceled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputId);
                        return;
                    }
                    if (outputPlaylist != null) {
                        success = true;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (success) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(outputPlaylist);
                    if (outputPlaylist != null) {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;
                        reply.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                    if (saveAfterExpanding) {
                        // The save runs within this same request, so status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(outputPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // The shared playlist is what gets saved, so a save request with no earlier load
                // or expand ends with ERROR_SAVING.
                Playlist inputPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inputPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Load the playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        // Shadows the status field; the field itself changes only through the updateStatus calls
        // below.
        PlaylistStatus status = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis(); // used to check the file's age
                loader.load(this, filename);
                // A cancelled store with no error leaves the status at LOADING and returns null;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                boolean canceled = (loader.isCancelled() || loader.hasError());
                if (!canceled) {
                    long ageInMillis = currentTime - loader.timestamp;
                    // With a 24-hour limit, a file stamped 25 hours ago gives 90000000 ms, above
                    // 86400000, so it is STALE; a timestamp in the future gives a negative age and
                    // is STALE too.
                    if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) { // too old
                        status = PlaylistStatus.STALE;
                        updateStatus(status);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    updateStatus(status);
                    // This runs before onHandleIntent checks for a cancel, so a result discarded
                    // there has already been passed to AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasError()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    updateStatus(status);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                updateStatus(status);
            } catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                updateStatus(status);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the store and reports ERROR_SAVING
        // with whatever filename was given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in loader so a cancel request can reach it; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(reply);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends an error broadcast with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent reply = new Intent();
        reply.setAction(ACTION_PREFIX + BROADCAST_PREFIX + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands, so callers set the error status with updateStatus
        // before calling this.
        reply.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, ahead of the queued work, so a cancel
        // can reach a load or expansion already in progress.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Flags whatever store is current, which may be a save in progress as well as
                    // a load.
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
