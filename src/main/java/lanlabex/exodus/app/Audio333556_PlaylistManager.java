/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any context. A loaded or expanded playlist becomes the static current
 * playlist, which expand reads and save writes out, so expand and save depend on a prior load or
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand on the main thread, which
 * flags the store and builder the worker is using.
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

public class Audio333556_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "lanlabex.exodus.app.Audio333556.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so unlike those they do not
     * start with getPrefix().
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "lanlabex.exodus.app.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "lanlabex.exodus.app.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "lanlabex.exodus.app.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_FILE =
            "lanlabex.exodus.app.Audio333556.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Shared by every instance and by static callers; it is set by a successful load or expand and
     * by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    public static String getPrefix() {
        return "lanlabex.exodus.app.Audio333556.PlaylistManager.";
    }

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * this class never clears it, so later loads or expands handled by the same instance end as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Builds a load request whose action and filename key equal ACTION_LOAD and EXTRA_FILENAME;
     * the max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
     * that extra gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("lanlabex.exodus.app.Audio333556.PlaylistManager.action.LOAD", null, context, Audio333556_PlaylistManager.class);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save, and volatile so a cancel on the main thread can mark the
     * store the worker is currently using.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Returns the playlist only when the store read succeeds and is fresh enough; otherwise it
     * returns null after recording why in status (NOT_FOUND, STALE, ERROR_LOADING), or leaves
     * status as it was when the store was only cancelled, so the caller can detect that case
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        final Playlist.PlaylistStore playlistStore = this.playlistStore;
        if(playlistStore == null) {
            return playlist;
        }

        try {
            // Taken before the read, so time spent loading does not add to the file's age.
            final long nowMilliseconds = System.currentTimeMillis();
            playlistStore.load(Audio333556_PlaylistManager.this, filename);

            if(playlistStore.isCancelled() || playlistStore.hasError()) {
                if(playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: now is 10,000 ms and the stored timestamp is 4,000, giving an age of 6,000;
            // with a max age of 5,000 the file is STALE. A negative age, from a timestamp later
            // than now, is also treated as stale.
            final long fileAge = (nowMilliseconds - playlistStore.timestamp);

            // A max age of zero or less skips the check, so a saved file of any age is accepted.
            if(maxAgeMilliseconds > 0L) {
                if (fileAge < 0 || fileAge > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = playlistStore.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent stores it as the
            // current playlist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch(FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a load error; this catch has
            // to precede the IOException one because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the persisted value, so the result reflects the last setStatus from any instance.
     * Enum.valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if(settings != null && settings.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Audio333556_PlaylistManager() {
        super("Audio333556_PlaylistManager");
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, so receivers can tell which step
     * failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given playlist to filename through a new store: null or empty input fails at once
     * with ERROR_SAVING, a successful write ends as SAVED with BROADCAST_PLAYLIST_SAVED, and an
     * IOException ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so a cancel from onStartCommand can reach it.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if(playlistStore == null)
            return;;

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used by broadcasts and onDestroy, then persists the name with commit,
     * which writes synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // save status to shared preferences
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING is counted here and again in isSaving, matching an expand that may finish with
        // savePlaylist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it, so
        // they reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so a write under way can finish; a pending or
        // running builder is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            final Playlist.PlaylistStore playlistStore = this.playlistStore;
            if (playlistStore != null) {
                if (playlistStore.isReading() || playlistStore.isWriting()) {
                    // interrupt it
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }

        final Playlist.PlaylistBuilder playlistBuilder = this.playlistBuilder;
        if(playlistBuilder != null) {
            if ((playlistBuilder.isPending() || playlistBuilder.isRunning()) == true) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so a null or empty filename
            // moves it straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, files older than 24 hours (86,400,000 ms) are rejected as stale.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // check if cancelled
            if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                // Cancellation takes priority over the result: even a non-null playlist is dropped
                // and reported as CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null) {
                // Broadcast Playlist if created
                if(playlist != null) {
                    final Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes the shared current playlist before receivers are told,
                    // so a receiver calling getCurrentPlaylist already sees it.
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                return;
            }

            // Reached when loadPlaylist returned null; the status extra carries the reason it
            // recorded, such as STALE or NOT_FOUND.
            final Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra(EXTRA_STATUS, status.name());
            intent1.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent1);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so the whole expand works on one playlist even if setCurrentPlaylist runs
            // meanwhile.
            final Playlist currentPlaylist = Audio333556_PlaylistManager.currentPlaylist;
            String currentPlaylistId = null;
            Playlist playlist = null;

            if(currentPlaylist != null) {
                currentPlaylistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this test, since only the empty string is
                // excluded; savePlaylist then rejects the null with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // check if cancelled before bothering to do anything
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // now let's expand on the playlist
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            final Playlist.PlaylistBuilder playlistBuilder = this.playlistBuilder;
                            if(playlistBuilder != null) {
                                // get resources
                                final String[] files = res.getStringArray(filesResId)
                                        , titles = res.getStringArray(titlesResId)
                                        , descs = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.link = currentPlaylist.link;
                                playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                playlistBuilder.key = currentPlaylist.folder;
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                playlist = playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                }

                // check if cancelled
                if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // A builder cancelled during addTracks or build ends as CANCELLED_EXPANDING
                    // even when a playlist was produced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist; the static is
                    // replaced only below.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast Playlist if created
                    if (playlist != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio333556_PlaylistManager.currentPlaylist = playlist;  // Replace the old Playlist with the expanded one
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }

                    // should we save this playlist?
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the broadcast, so status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else {
                // With no current playlist, no builder is made and the request ends as
                // ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever the shared current playlist is at this moment; if none was loaded,
            // expanded or set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // special "cancel"
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, ahead of the queued work, so
            // the worker can see the flags while it is still inside a load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // tell the PlaylistStore to stop
                final Playlist.PlaylistStore playlistStore = this.playlistStore;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                final Playlist.PlaylistBuilder playlistBuilder = this.playlistBuilder;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
