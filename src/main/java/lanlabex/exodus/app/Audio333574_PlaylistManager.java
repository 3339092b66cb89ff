/*
 * Callers start the service with an action intent; IntentService runs each one in turn on its
 * worker thread, while onStartCommand catches cancel requests on the main thread before they reach
 * that queue. Each step records its PlaylistStatus in the instance field and in private shared
 * preferences, so the static query helpers can check progress from any ContextWrapper without a
 * service reference. A successful load or expand stores its result in the static loadedPlaylist,
 * which later expand and save requests take as input, and notifies AudioService. Receivers learn
 * each outcome from a local broadcast that carries the filename, playlist id or status name.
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

import static android.content.Intent.CATEGORY_DEFAULT;
import static lanlabex.exodus.app.PlaylistStatus.CANCELLED_EXPANDING;
import static lanlabex.exodus.app.PlaylistStatus.CANCELLED_LOADING;
import static lanlabex.exodus.app.PlaylistStatus.ERROR_EXPANDING;
import static lanlabex.exodus.app.PlaylistStatus.ERROR_LOADING;
import static lanlabex.exodus.app.PlaylistStatus.ERROR_SAVING;
import static lanlabex.exodus.app.PlaylistStatus.EXPANDED;
import static lanlabex.exodus.app.PlaylistStatus.EXPANDING;
import static lanlabex.exodus.app.PlaylistStatus.LOADING;
import static lanlabex.exodus.app.PlaylistStatus.SAVED;
import static lanlabex.exodus.app.PlaylistStatus.SAVING;
import static lanlabex.exodus.app.PlaylistStatus.UNKNOWN;

// Loads, expands and saves playlists in the background and reports the results by local broadcasts
public class Audio333574_PlaylistManager extends IntentService {

    /**
     * Used as the shared preferences file name and as the base of every action string, so
     * getActionPrefix matches all of them.
     */
    private static final String PACKAGE = "lanlabex.exodus.app.Audio333574.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Request actions that callers put in the intents that start this service.
     */
    private static final String ACTION_LOAD = "lanlabex.exodus.app.Audio333574.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "lanlabex.exodus.app.Audio333574.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "lanlabex.exodus.app.Audio333574.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "lanlabex.exodus.app.Audio333574.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back through LocalBroadcastManager; each one carries
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_ERROR = "lanlabex.exodus.app.Audio333574.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_SAVED = "lanlabex.exodus.app.Audio333574.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOADED = "lanlabex.exodus.app.Audio333574.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "lanlabex.exodus.app.Audio333574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = "lanlabex.exodus.app.Audio333574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the actions, so getActionPrefix does not match them.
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

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; it applies only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    // sends local broadcasts to the receiving Activity
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the store or builder in use so a cancel request or onDestroy on the main thread can
     * mark it cancelled mid-operation.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio333574_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the package string plus a dot; every ACTION_ constant begins with it, so receivers
     * can match requests and broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".";
    }

    public Audio333574_PlaylistManager() {
        super("Audio333574_PlaylistManager");
    }

    /**
     * Returns null whenever no playlist is produced and leaves the reason in status; a cancelled
     * read sets no status here and is left for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // The clock is read before load so the age excludes the time spent reading the
                // file.
                long beforeLoadingMilliseconds = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    // Example: with a max age of 86400000 and a stored timestamp 90000000 ms
                    // before now, the age is 90000000, more than the limit, so the file counts as
                    // stale.
                    long playlistAgeInMilliseconds = beforeLoadingMilliseconds - playlistFile.timestamp;
                    // A negative age means a timestamp in the future; it is treated as stale too,
                    // but only when a positive max age is given.
                    if (
                            (maxAgeMilliseconds > 0) &&
                                    ((playlistAgeInMilliseconds < 0) || (playlistAgeInMilliseconds > maxAgeMilliseconds))
                    ) {
                        // A stale file yields no playlist, so the caller sends NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasError()) {
                    // Reached only when the store reports an error; a cancelled store leaves the
                    // status at LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass, so a missing file gets
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE take as input.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio333574_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audio333574_PlaylistManager.loadedPlaylist;
    }

    /**
     * Every failure and cancel path uses this one ERROR action; receivers tell the cause apart by
     * the status name, which must be set before the call.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(CATEGORY_DEFAULT);
        // Carries the current status, so callers set the specific error or cancel status first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Called from the save action and after a successful expand; a null playlist or a null or
     * empty filename gives ERROR_SAVING without touching storage.
     */
    private void savePlaylist(Playlist loadedPlaylist, String filename) {
        if (
                (loadedPlaylist == null) ||
                        (filename == null) || ("".equals(filename))
        ) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // Builds a fresh store from the playlist, replacing any store left from a load so a
            // later cancel targets this write.
            playlistFile = new Playlist.PlaylistStore(loadedPlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                // onDestroy does not cancel the store while status is SAVING, so this write is not
                // cut off when the service stops.
                playlistFile.save(this, filename);
                setStatus(SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_SAVED);
                localIntent.addCategory(CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance; UNKNOWN
     * when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PACKAGE, MODE_PRIVATE);
        // The contains check keeps UNKNOWN for a missing key instead of going through the default
        // string.
        if (sharedPref != null && sharedPref.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(STATUS, UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These helpers read the preferences once per call and compare the result with the busy
     * states.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == EXPANDING);
    }

    /**
     * The assignment inside the condition makes both comparisons use a single read.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus;
        return (
                ((playlistStatus = readStatus(contextWrapper)) == LOADING) ||
                        (playlistStatus == EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus;
        return (
                ((playlistStatus = readStatus(contextWrapper)) == SAVING) ||
                        (playlistStatus == EXPANDING)
        );
    }

    /**
     * Updates the in-memory field used in broadcasts and the persisted copy read by the static
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call on another thread sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every handler and broadcastError can send without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is marked cancelled unless a save is under way, which is
        // left to finish.
        if (
                (status != SAVING) &&
                        (playlistFile != null) &&
                        (playlistFile.isReading() || playlistFile.isWriting())
        ) {
            playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        // Only a builder still pending or running is cancelled; a finished one is left alone.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each action sets a busy status first so isLoadingOrExpanding and
     * similar helpers see it during the work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent == null)
            return;
        final String action = intent.getAction();
        String filename;

        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the one-day default applies; createLoadIntent always passes 0 to
            // skip the age check.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty filename fails at once with ERROR_LOADING and never reaches
            // loadPlaylist.
            if (!((filename != null) && (!"".equals(filename)))) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the null result, so a cancelled read is reported
                // as CANCELLED_LOADING and not as NOT_LOADED; a builder left cancelled by an
                // earlier expand also counts here.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Status here tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_NOT_LOADED);
                    localIntent.addCategory(CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                } else if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_LOADED);
                    localIntent.addCategory(CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast goes out, so a receiver
                    // that queues an expand or save will find this playlist.
                    loadedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Expanding needs a playlist already held in loadedPlaylist; without one it fails with
            // ERROR_EXPANDING and a broadcast carrying no filename or id.
            setStatus(EXPANDING);
            // get the already-loaded playlist from the static private class field
            Playlist oldPlaylist = Audio333574_PlaylistManager.loadedPlaylist;
            if (oldPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            } else {

                String playlistID = oldPlaylist.id;
                playlist = null;
                boolean saveAfterExpanding = false;

                // Each resource id defaults to 0 when its extra is missing.
                int FilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int TitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int DescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int TrackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, since "" does not equal null;
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before the expansion starts ends the request here with the old
                // playlist id.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder reuses the old id and title, so the expanded playlist
                        // replaces the old one under the same id.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(FilesResID);
                            String[] titles = resources.getStringArray(TitlesResID);
                            String[] descriptions = resources.getStringArray(DescriptionsResID);
                            String[] types = resources.getStringArray(TrackTypeResID);
                            // The four resource arrays are passed to addTracks together in this
                            // order: files, titles, descriptions, track types.
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.description = oldPlaylist.description;
                            expander.album = oldPlaylist.album;
                            expander.artist = oldPlaylist.artist;
                            expander.artwork = oldPlaylist.artwork;
                            // The old playlist's folder becomes the builder's key.
                            expander.key = oldPlaylist.folder;
                            // addTracks returns the builder, so build runs on the same builder
                            // that a cancel request can reach through playlistExpander.
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A builder cancelled during the build is reported as CANCELLED_EXPANDING even if
                // build returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    // AudioService learns of the new playlist before receivers get the EXPANDED
                    // broadcast.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_EXPANDED);
                    localIntent.addCategory(CATEGORY_DEFAULT);
                    // Replacing the static playlist first means the save below, and any later save
                    // action, writes the expanded version.
                    loadedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);

                    // Saving runs after the EXPANDED broadcast, so receivers get a separate SAVED
                    // or ERROR broadcast afterwards.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever loadedPlaylist holds when this intent is handled; a null one gives
            // ERROR_SAVING.
            setStatus(SAVING);
            Playlist oldPlaylist = Audio333574_PlaylistManager.loadedPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(oldPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing happens here:
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checks if this is a call with ACTION_CANCEL
        if (intent != null) {
            // Cancel is acted on here because onHandleIntent would only see it after the work it
            // is meant to stop.
            String action = intent.getAction();
            // The flag is checked by onHandleIntent; marking the store and builder lets a read or
            // build already under way see the cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any store or builder still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
