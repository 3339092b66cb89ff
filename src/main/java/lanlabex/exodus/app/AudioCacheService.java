/*
 * Keeps one in-memory AudioCacheMap of downloaded audio items for the cache file named by
 * currentFile, and runs the download, save, load and update work by starting the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with intents. Four inner
 * receivers take those services' local broadcasts, update the map, the pending-key set and the
 * activeDownloads counter, and resend the outcomes as AudioCache.broadcast.* intents. Maps are
 * handed between services through the static caches table keyed by cache filename, so a map is
 * registered there before a saver is started for that name. lastChangeTime and lastSaveTime
 * together decide whether the map still needs saving. The service stays in the foreground while
 * activeDownloads is above zero; when the count drops to zero it saves if changed and leaves the
 * foreground. onCreate must run first, because it sets the broadcaster that every broadcast method
 * uses.
 */
package lanlabex.exodus.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service either through the binder returned by onBind or by sending the action
 * intents handled in onStartCommand. Most public methods work on the map held in the cache field,
 * and they return neutral values when that field is null.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Set only when the saver reports SAVED for the file being saved, and then to saveStartTime
     * rather than to the time the broadcast arrived.
     */
    private long lastSaveTime;
    /**
     * Taken in startSave just before the saver is started, and copied into lastSaveTime when that
     * save succeeds.
     */
    private long saveStartTime;
    /**
     * Advanced on every status change reported by the map and after each completed load or merge;
     * a value newer than lastSaveTime means the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Keys whose download was started here or reported as DOWNLOADING. The set is created on first
     * use and reset to null whenever it empties, so null and empty both mean that no download is
     * pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Names the cache file that the map in the cache field belongs to. The empty string means no
     * file has been chosen yet, and switchFile treats that case as a first switch that merges the
     * existing entries.
     */
    private String currentFile = "";
    /**
     * Holds the filename of the save in progress. startSave refuses to start a second save under
     * the same name, and the saver receiver ignores results for any other name; it is reset to ""
     * in onCreate and onDestroy.
     */
    private String savingFile;
    /**
     * Holds the filename the loader was last started for. loadFile skips a repeat request for this
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFile;
    /**
     * When this is non-empty after a save ends in any way, the saver receiver loads this file and
     * clears the field. loadFile also clears it when asked to load the same name.
     */
    private String nextFile = "";
    /**
     * Each started download adds one to this counter, and each finished, cancelled or failed
     * result for the current file or for a pending key takes one away. The value is clamped at
     * zero, and reaching zero triggers a save and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * A static table shared across service instances and read by the helper services through
     * getCache. It is created as a ConcurrentHashMap on the first registerCache call, and it is
     * null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Built once and reused, so the progress updates change the same notification that
     * startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. The PROGRESS handler uses it to repost the download notification under the
     * id that was passed to startForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Each receiver is registered with the local broadcaster in onCreate only when its field is
     * still null. onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When this is non-null, statusListener forwards each status change to it after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private PlaylistLoader.StatusListener listener;
    /**
     * Assigned in onCreate; every broadcast method and every receiver registration depends on it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Every map this service adopts gets this listener, so deletes done inside the map are
     * reported through the service's DELETED or ERROR broadcasts. Because it is declared before
     * the cache field, it is already set when that field's initializer runs.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult (String key, String path, boolean didDelete) {
            // A successful delete sends DELETED with the key and the path. A failed one sends
            // ERROR whose FILE is the key and whose message is the localized text that includes
            // the path.
            if (didDelete) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This map is made at construction without a status listener. onCreate attaches statusListener
     * to it, or replaces it first when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(this.deleteListener);

    /**
     * Attached as the status listener of every map this service adopts, so every status change
     * marks the map as changed, is broadcast, and is forwarded to the external listener.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            // This timestamp is what makes isChanged return true, so any status change at all
            // causes the next saveIfChanged to write the map.
            lastChangeTime = System.currentTimeMillis();

            // The status is sent by its enum name in STATUS, and the item key goes in FILE.
            Intent intent = new Intent();
            intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("lanlabex.exodus.app.extra.STATUS", status.name());
            intent.putExtra("lanlabex.exodus.app.extra.FILE", key);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Calls with a null or empty name are ignored. A non-null map is stored under the name,
     * replacing any earlier one, and a null map removes the entry. Since neither the key nor the
     * value can be null when they reach the table, the ConcurrentHashMap never receives a null.
     */
    public static void registerCache (String currentFilename, AudioCacheMap audioCacheMap) {
        if (currentFilename != null && currentFilename.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.caches != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.caches.put(currentFilename, audioCacheMap);
                } else {
                    AudioCacheService.caches.remove(currentFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCache (String currentFilename) {
        if (currentFilename != null && currentFilename.length() > 0) {
            if (AudioCacheService.caches != null) {
                return AudioCacheService.caches.get(currentFilename);
            }
        }
        return null;
    }

    /**
     * Runs when the last active download ends and from onDestroy, so a map that is unchanged since
     * its last successful save is not written again.
     */
    private void saveIfChanged () {
        if (this.isChanged()) {
            this.startSave(this.currentFile, this.cache);
        }
    }

    // Remembers that a cache file was merged and deleted, so it is not merged again.
    private static void markNotFound (Context context, String filename) {
        // The flag is stored under "notfound_" plus the filename in the private
        // "AudioCacheService" preferences, which is where mergeAndDelete reads it. apply() writes
        // in the background, so a read that follows straight after still sees the new value in
        // memory.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save needs a non-empty name and a non-null map, and it is skipped while a save under the
     * same name is running. The map is registered under the name first because the saver intent
     * carries only the filename.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0)
            if (cache != null)
                if (!filename.equals(this.savingFile)) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(filename, cache);
                    serviceIntent.putExtra("lanlabex.exodus.app.extra.FILENAME", filename);
                    this.savingFile = filename;
                    // The time is taken before the saver starts. If a status change lands while
                    // the saver runs, lastChangeTime ends up newer than this value, so that change
                    // still counts as unsaved after SAVED arrives.
                    this.saveStartTime = System.currentTimeMillis();
                    // The saver is started as a foreground service through ContextCompat, which
                    // uses startForegroundService on newer platform versions.
                    ContextCompat.startForegroundService(this, serviceIntent);

                }
    }

    /**
     * When nothing is registered under the filename, this installs a fresh empty map, registers it
     * and asks the loader for the file. When a map is registered, it is adopted with this
     * service's listeners. If save is true and that map is a different object from the current
     * one, the current entries are merged into it first. The LOADED handler calls this with save
     * true for the current file.
     */
    private void switchTo (String filename, boolean save) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(filename, this.cache);
            this.loadFile(filename);
        } else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.statusListener;
            // The merge is skipped when save is false, when there is no current map, or when the
            // registered map is already the current one.
            if (!save || this.cache == null || newCache == this.cache) {
            } else {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        // This is set after either branch. In the load branch, loadFile has already set
        // loadingFile to the same name, so the later LOADED result matches currentFile.
        this.currentFile = filename;
    }

    /**
     * Example: a change at 1000 and a save started at 1200 that reports SAVED leave lastSaveTime
     * at 1200, so the result is false. A later change at 1300 makes it true again.
     */
    private boolean isChanged () {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later. The builder is ongoing and alerts only once, so progress updates replace the
     * notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null)
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return this.notificationBuilder;
    }

    private void saveCache (String filename) {
        this.startSave(filename, this.cache);
    }

    /**
     * Because an ArraySet ignores duplicates, a key that is both started here and later reported
     * as DOWNLOADING is held only once, and one removal clears it.
     */
    private void addPending (String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. It is used when a failure has no
     * particular item or message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.exodus.app.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * A null or empty name is ignored. A repeated request for the name already recorded in
     * loadingFile starts nothing. The loader runs as an ordinary started service, not as a
     * foreground one.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("lanlabex.exodus.app.extra.FILENAME", filename);
                this.loadingFile = filename;
                this.startService(serviceIntent);
                // Requesting the file that was queued to load after the save ends clears that
                // queued request, so the file is not loaded twice.
                if (filename.equals(this.nextFile)) {
                    this.nextFile = "";
                }
            }
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (this.cache != null)
            this.cache.setProgress(key, progress);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", key);
        intent.putExtra("lanlabex.exodus.app.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    public final void setItemStatus (String key, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final void setItemSaved (String key, boolean saved) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, saved);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false when there is no map, when the key is null or empty,
     * or when no network is available.
     */
    public final boolean download(String key, boolean overwrite, boolean play, PendingIntent pendingIntent) {
        // This check comes first so that a repeated request neither starts a second download nor
        // adds to activeDownloads. A null key fails the check and goes on to the checks below.
        if (this.isPending(key)) { return true; }
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // The overwrite flag only decides whether this existing-file check is skipped. The
            // downloader itself is always sent OVERWRITE false.
            if (!overwrite) {
                if (this.cache.isCached(key)) {
                    String destPath = this.cache.getPath(key);
                    // A cached entry whose file no longer exists on disk falls through to a new
                    // download instead of being reported as ALREADY_IN_CACHE.
                    if ((new File(destPath)).exists()) {
                        this.cache.setStatus(key, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", key);
                        intent.putExtra("lanlabex.exodus.app.extra.TO_PATH", destPath);
                        this.broadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            if (NetworkUtils.isAvailable()) {
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                // The counter rises before startForeground is called, and every result handler
                // that lowers it again calls stopForeground only when it reaches zero.
                ++this.activeDownloads;
                this.startForeground(R.id.audio_download_notification, notification);
                this.cache.setStatus(key, CacheItem.CacheState.QUEUED);
                (new File(this.cache.getDirectory())).mkdirs();
                String path = this.cache.createPath(key);
                this.cache.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", key);
                intent.putExtra("lanlabex.exodus.app.extra.TO_PATH", this.cache.getPath(key));
                intent.putExtra("lanlabex.exodus.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", play);
                // The cache filename goes along with the request and comes back in the
                // downloader's broadcasts. This lets FileDownloaderReceiver tell whether a result
                // belongs to the map that is now current.
                intent.putExtra("lanlabex.exodus.app.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("lanlabex.exodus.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("lanlabex.exodus.app.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("lanlabex.exodus.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);
                // The key is added to the pending set only after the downloader service has been
                // started.
                this.addPending(key);
                return true;
            }
            return false;
        }
        return false;
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", key);
        intent.putExtra("lanlabex.exodus.app.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file in merge mode. It is skipped when the preferences
     * say that file was already merged and deleted, and when the file is the current one. The
     * actual merge happens when LOADED arrives with MERGE_AND_DELETE set.
     */
    public final void mergeAndDelete (String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("lanlabex.exodus.app.extra.FILENAME", filename);
                serviceIntent.putExtra("lanlabex.exodus.app.extra.MERGE_AND_DELETE", true);
                this.startService(serviceIntent);
            }
        }
    }

    final void broadcastFileError(String path, String message) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("lanlabex.exodus.app.extra.FILE", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * An empty name does nothing, and the current name returns at once. On the first switch, when
     * currentFile is empty, the existing entries are merged into any map already registered under
     * the new name. Otherwise the old map is registered and saved under its own name, and the
     * service switches without merging. With no map at all, it switches straight away without
     * saving.
     */
    public final void switchFile (String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.switchTo(filename, true);
                    return;
                }
                AudioCacheService.registerCache(this.currentFile, this.cache);
                this.saveCache(this.currentFile);
            }
            this.switchTo(filename, false);
        }
    }

    /**
     * Returns false for a null key and whenever the set is null, which is its state whenever
     * nothing is pending.
     */
    final boolean isPending (String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    public final boolean queueDownload (String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Only keys whose status is QUEUED or DOWNLOADING are cancelled. Nothing is changed here; the
     * status, the pending set and the counter change when the downloader sends its CANCELLED
     * broadcast back.
     */
    public final void cancelDownload (String key) {
        if ((cache != null) && (key != null)) {
            if (key.length() > 0) {
                CacheItem.CacheState status = this.cache.getStatus(key);
                if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("lanlabex.exodus.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", key);
                    intent.putExtra("lanlabex.exodus.app.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("lanlabex.exodus.app.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * The method returns true whenever a network is available and the key is cached, even when the
     * stored path is empty and nothing is deleted. An existing file is deleted on a background
     * task, and its callback resets the item and broadcasts DELETED or an error. A missing file is
     * reset at once, and nothing is broadcast.
     */
    public final boolean deleteItem (final String key) {
        boolean result = false;
        if ((this.cache != null) && (key != null)) {
            if (key.length() > 0) {
                if (NetworkUtils.isAvailable()) {
                    if (this.cache.isCached(key)) {
                        final String path = this.cache.getPath(key);
                        if ((path != null) && (path.length() > 0)) {
                            if (new File(path).exists()) {
                                (new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onComplete (final boolean didDelete) {
                                        if (didDelete) {
                                            AudioCacheService.this.cache.setDownloaded(key, false);
                                            AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                })).execute(path);
                            } else {
                                this.cache.setDownloaded(key, false);
                                this.cache.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem (String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * The result is the map's contains check for the key, and it is false when there is no map.
     */
    public final boolean isDownloaded (String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getItemPath (String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.exodus.app.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("lanlabex.exodus.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lanlabex.exodus.app.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster has to exist before the receivers below are registered with it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map made by the field initializer is kept as it is, while a null map or the shared
        // EMPTY map is replaced, so status changes are never attached to EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap(this.deleteListener);
        this.cache.statusListener = this.statusListener;

        // Each receiver listens only for its own service's actions in the default category. The
        // null checks keep a receiver from being registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("lanlabex.exodus.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("lanlabex.exodus.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("lanlabex.exodus.app.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("lanlabex.exodus.app.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("lanlabex.exodus.app.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.exodus.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("lanlabex.exodus.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("lanlabex.exodus.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // A save or load left over from an earlier instance can no longer match, because
                // its name is cleared when the receiver is registered.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.exodus.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("lanlabex.exodus.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("lanlabex.exodus.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("lanlabex.exodus.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("lanlabex.exodus.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("lanlabex.exodus.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("lanlabex.exodus.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before saveIfChanged runs, so this instance never sees the
     * SAVED result of the save started here. The listeners are then detached from the map, which
     * may stay registered in the static table, so it stops calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE, while START and SET_ITEM only start the
     * service. START_NOT_STICKY means the system does not restart the service after killing it
     * unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("lanlabex.exodus.app.AudioCache.action.START")) {
        } else if (action.equals("lanlabex.exodus.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. When both are
            // empty, the later save or load request is ignored.
            if ((filename == null || filename.length() == 0) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is requested only when isChanged is true;
            // otherwise it is always requested.
            boolean onlyIfChanged = intent.getBooleanExtra("lanlabex.exodus.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.isChanged()) {
                this.saveCache(filename);
            }
        } else if (action.equals("lanlabex.exodus.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            this.loadFile(filename);
        } else if (action.equals("lanlabex.exodus.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("lanlabex.exodus.app.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lanlabex.exodus.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
            // A null AUTOPLAY_INTENT is passed through, and download then adds no autoplay intent
            // to the downloader request.
            PendingIntent pendingIntent = intent.getParcelableExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("lanlabex.exodus.app.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
            this.deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns the downloader's results into changes to the map, the pending set and the counter, and
     * sends them on as AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cachedFile = intent.getStringExtra("lanlabex.exodus.app.extra.AUDIO_CACHE_FILENAME");
            // A result is handled if it belongs to the current cache file, or if its key is in the
            // current map even though it came for another file. An error or cancel also ends the
            // download of a pending key of another file.
            boolean isCurrentFile = cachedFile != null && cachedFile.equals(AudioCacheService.this.currentFile);

            // A DOWNLOADING report also adds the key to the pending set, so a download for this
            // map that began elsewhere is counted down when it finishes.
            if ("lanlabex.exodus.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(key)) {
                        String path = intent.getStringExtra("lanlabex.exodus.app.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("lanlabex.exodus.app.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("lanlabex.exodus.app.extra.FROM_URI", key);
                        downloadingIntent.putExtra("lanlabex.exodus.app.extra.TO_PATH", path);
                        AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Example: a result for cache file "a" that arrives while "b" is current, for a key
            // that "b"'s map contains, updates "b"'s map here and is also handed to the updater
            // below for "a".
            if ("lanlabex.exodus.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(key)) {
                        String path = intent.getStringExtra("lanlabex.exodus.app.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT");
                            // A PendingIntent that was cancelled before send() throws
                            // CanceledException. That exception is caught and ignored, so the rest
                            // of the handler still runs.
                            if ((pendingIntent != null)) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether the key was pending has to be read before it is removed from the
                        // set, because isPending returns false afterwards.
                        boolean pending = isCurrentFile || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Only a result for the current file or for a pending key lowers the
                        // counter, which matches the increment made when such a download was
                        // started.
                        if (pending) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // The map is saved before stopForeground, and the true argument
                                // also removes the download notification.
                                AudioCacheService.this.saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are written into that file by the updater.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("lanlabex.exodus.app.extra.TO_PATH");
                        if ((cachedFile != null) && (cachedFile.length() > 0) &&
                                (key != null) && (key.length() > 0) &&
                                (path != null) && (path.length() > 0)) {
                            // All extras of the downloader result are copied, including AUTOPLAY
                            // and AUTOPLAY_INTENT, and then the cache filename, the key and the
                            // path are set under the names the updater reads. The updater is
                            // started as a foreground service.
                            Intent serviceIntent = new Intent("lanlabex.exodus.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("lanlabex.exodus.app.extra.AUDIO_CACHE_FILENAME", cachedFile);
                            serviceIntent.putExtra("lanlabex.exodus.app.extra.KEY", key);
                            serviceIntent.putExtra("lanlabex.exodus.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("lanlabex.exodus.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0) &&
                        (isCurrentFile || AudioCacheService.this.cache.contains(key))) {
                    long currentBytes = intent.getLongExtra("lanlabex.exodus.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("lanlabex.exodus.app.extra.TOTAL_BYTES", 0);
                    String progressString = "";
                    String toPath = intent.getStringExtra("lanlabex.exodus.app.extra.TO_PATH");
                    if (toPath != null) {
                        // The notification text is the last part of the target path. Example:
                        // "/data/audio/track.mp3" gives "track.mp3", and a path with no '/' is
                        // split at its last backslash, or used whole when it has neither.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) { slash = toPath.lastIndexOf('\\'); }
                        if (slash >= 0) {
                            progressString = toPath.substring(slash + 1);
                        } else {
                            progressString = toPath;
                        }
                    }
                    // The byte counts are cast to int for setProgress. Posting under the id given
                    // to startForeground updates the foreground notification in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(progressString)
                            .setProgress((int) totalBytes, (int) currentBytes, false)
                            .build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("lanlabex.exodus.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0) &&
                        (isCurrentFile || AudioCacheService.this.cache.contains(key) || AudioCacheService.this.isPending(key))) {
                    // The status is set to CANCELLED for a key of the current file or map, but the
                    // pending set and the counter change only for the current file or a pending key.
                    if (isCurrentFile || AudioCacheService.this.cache.contains(key))
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        // As in the DOWNLOADED branch, the counter is clamped at zero. Reaching
                        // zero saves the map if it changed and then leaves the foreground.
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("lanlabex.exodus.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.FROM_URI");
                if ((key != null) &&
                        (key.length() > 0) &&
                        (isCurrentFile || AudioCacheService.this.cache.contains(key) || AudioCacheService.this.isPending(key))) {
                    // Unlike the status update, the ERROR broadcast below is sent for any key that
                    // passed the check above, including pending keys of another file.
                    if (isCurrentFile || AudioCacheService.this.cache.contains(key))
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
                    // A non-empty message is sent under the ERROR_MESSAGE extra of the service's
                    // ERROR broadcast. Without one, broadcastError sends an empty FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("lanlabex.exodus.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // The bookkeeping matches the CANCELLED branch: the pending key is removed,
                    // and the counter falls by one.
                    if (isCurrentFile || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are acted on only when FILENAME matches savingFile. Each outcome then clears
     * savingFile and loads nextFile if it is set. Only SAVED moves lastSaveTime, so a cancelled or
     * failed save leaves the map marked as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.exodus.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    // Stamps the time the save started, so isChanged stays false until the next
                    // status change or load, and changes made while it ran still count.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("lanlabex.exodus.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("lanlabex.exodus.app.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
                    // Clearing the name lets startSave run again for the same file.
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.nextFile != null) &&
                            (AudioCacheService.this.nextFile.length() > 0)) {
                        // loadFile already clears nextFile when it matches, and the assignment
                        // after it covers the case where the load was skipped because the name
                        // equals loadingFile.
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("lanlabex.exodus.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.nextFile != null) &&
                            (AudioCacheService.this.nextFile.length() > 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("lanlabex.exodus.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported through broadcastError, with an empty FILE and no
                // message.
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.nextFile != null) &&
                            (AudioCacheService.this.nextFile.length() > 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that belong to another cache file. The key is
     * read from KEY and the path from PATH, the extras this service set when it started the
     * updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lanlabex.exodus.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("lanlabex.exodus.app.extra.PATH");
                    // Autoplay is fired after the other file has been updated, because the
                    // DOWNLOADED branch of the downloader receiver fires it only for results that
                    // touch the current map.
                    boolean autoplay = intent.getBooleanExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT");
                        if ((pendingIntent != null)) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key also comes off the pending set and lowers the counter.
                    // DOWNLOADED is broadcast in both branches.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("lanlabex.exodus.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only clears a pending key and lowers the counter; nothing is
                // broadcast.
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("lanlabex.exodus.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, with no ERROR broadcast.
                String key = intent.getStringExtra("lanlabex.exodus.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results in two modes. Merge mode folds another cache file into the
     * current map and deletes that file. Normal mode finishes a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // In both modes a LOADED result is acted on without checking loadingFile.
            if ("lanlabex.exodus.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("lanlabex.exodus.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merges the loaded cache into the current one, then deletes its file.
                        boolean shouldLoad = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            // A merge needs a map registered under the loaded file's name. The
                            // current entries are merged into that map, which then becomes the
                            // current map and is registered under currentFile. The old file is
                            // deleted, marked as not found and dropped from the static table.
                            if (!filename.equals(AudioCacheService.this.currentFile)) {
                                AudioCacheMap cache = AudioCacheService.getCache(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = AudioCacheService.this.deleteListener;
                                        cache.statusListener = AudioCacheService.this.statusListener;
                                        if ((cache != AudioCacheService.this.cache) &&
                                                (AudioCacheService.this.cache != null)) {
                                            cache.mergeFrom(AudioCacheService.this.cache);
                                        }
                                        AudioCacheService.this.cache = cache;
                                        AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the cache file is expected to be.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        (new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onComplete(boolean didDelete) { }
                                        })).execute(filePath);
                                    }
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0) &&
                                            (AudioCacheService.caches != null)) {
                                        AudioCacheService.caches.remove(filename);
                                    }
                                    shouldLoad = true;
                                }
                            }
                        }
                        // The merged map now holds entries that were never saved under the current
                        // name, so the timestamp is advanced to make the next saveIfChanged write
                        // it.
                        if (shouldLoad) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A load result counts only when the file is still current. Calling
                        // switchTo with save true adopts the map registered under that name and
                        // merges into it any entries added while the load was running.
                        if (filename.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheService.this.switchTo(filename, true);
                            if (filename.equals(AudioCacheService.this.nextFile)) {
                                AudioCacheService.this.nextFile = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // loadingFile is cleared only here and in the error branches, so a
                            // result for a file the service has since switched away from leaves it
                            // as it was.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else if ("lanlabex.exodus.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("lanlabex.exodus.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("lanlabex.exodus.app.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded so that mergeAndDelete does not ask for
                // it again, and no error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("lanlabex.exodus.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lanlabex.exodus.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("lanlabex.exodus.app.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-mode load are ignored, and that file is not marked, so a
                // later mergeAndDelete can try it again.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }
}
