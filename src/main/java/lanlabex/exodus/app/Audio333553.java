package lanlabex.exodus.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so a tap on a row arrives in onTrackSelected and a long press arrives in
 * onCreateTrackMenu, with the chosen entry coming back through onContextItemSelected.
 */
public class Audio333553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static and shared by all instances of this screen; the only use shown is isParentReachable.
     */
    private static ActivityHelper helper = new ActivityHelper();
    /**
     * Holds the last text handed to setTrackTitle, even while the title view is missing, so it can
     * be saved in onSaveInstanceState and restored in onCreate; several branches compare it with
     * the no_track string to decide whether the title should be blanked or replaced.
     */
    private String statusText;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "lanlabex.exodus.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Turns AudioService broadcasts into UI updates; it is registered in onStart and unregistered
     * in onStop through the LocalBroadcastManager, so it runs only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events that concern another playlist, or arrive before the service is bound, are
            // dropped, so playback started from a different screen does not move this screen's
            // controls.
            if (!isPlaylistActive())
            {
                return;
            }
            if ("lanlabex.exodus.app.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
                intent.getIntExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not the name of a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A track is loading: the title is taken from the service, the pause button is
                    // shown, blinking stops and the position display returns to zero before the
                    // first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared on stop unless it already shows the no_track text,
                        // so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls re-reads duration and position from the service and
                        // restarts the once-a-second progress polling for the new playing state.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // A paused track shows the play button and makes the current-time view
                        // blink through titleBlinker.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the adapter can mark the current
                // track with its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("lanlabex.exodus.app.broadcast.POSITION_CHANGED".equals(action))
            {
                // The reported position drives both the seek bar and the current-time text,
                // keeping the two in step between the polls of progressRunnable.
                if (seekBar != null)
                {
                    int seek = intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormat.format(seek));
                }
            }
            else if ("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; a non-empty text is blanked when the
                // service has stopped and the title does not already show no_track, so a stale
                // title is not left behind.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if (!"lanlabex.exodus.app.broadcast.TRACK_CHANGED".equals(action)
                    && "lanlabex.exodus.app.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Reacts to the playlist manager service: a loaded or expanded playlist replaces the shown
     * one, a failed load starts an expansion, and the end or failure of an expansion hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: false when the service is not bound or
                // holds a playlist for a different list, true when the service holds the shown
                // list or no playlist at all; only in the true case is the new list handed to the
                // service below.
                boolean playlistMatches = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    playlistMatches = false;
                }
                // Modes are read from the preferences file first so the user's last choice
                // overrides whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static slot rather than in the
                // broadcast intent.
                Playlist loadedPlaylist = Audio333553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index over to the new list
                    // when the service holds the same tracks, so the playing row stays marked.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // savePlaylist puts the adopted list back into the manager's slot and asks it
                    // to write the file again, now with the current modes.
                    savePlaylist();
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        // In this class, every hand-over of a playlist to the service also resets
                        // startPosition to 0.
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restarts the blinking time display when the adopted list is the active one
                    // and playback is paused.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load a saved list, an expansion is requested instead;
                // it shows the refresh spinner until PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
            }
            else if ("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Adopts the expanded list the same way as a loaded one, except that nothing is
                // saved here; expandPlaylist sets SAVE_AFTER_EXPANDING on its request to the
                // manager.
                boolean playlistMatches = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    playlistMatches = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio333553_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error needs a UI change, because expansion is the only
                    // request that shows the refresh spinner.
                    switch (loadStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }
    /**
     * Gate both the context menu entries (ringtone, notification, alarm, share) and their
     * handlers; showShareAction decides whether the toolbar share button is kept in
     * onCreateOptionsMenu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * The list of tracks; its adapter is created once in refreshAdapter and afterwards only gets
     * new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item whose action view is expanded as a progress spinner while the
     * playlist expands; null when the menu has not been built or the list cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the list is expandable; onCreateOptionsMenu keeps the refresh item only in that
     * case. Survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later; saved across recreation under StartProgressWhenActionReady.
     */
    private boolean progressStarted;

    /**
     * -1 until onCreate resolves it through AppInfo; used to name the app in share texts.
     */
    int appNameId = -1;

    private boolean autoPlayPending;
    /**
     * The list shown in the RecyclerView. It can be a different object from the service's
     * playlist; matches() decides whether both stand for the same list, and onServiceConnected may
     * replace this field with the service's own object.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand; decides
     * between loading a saved file and building the list directly, and whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row wait for a
     * permission answer, across the dialog and the system permission screens; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlaylistLoader serviceHelper;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Tints for the main controls and for the shuffle and repeat indicators when inactive;
     * applyTheme overwrites both during onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks a bindService call whose connection may still be pending, so onStart does not bind a
     * second time and onStop unbinds even if the connection never arrived.
     */
    private boolean bindRequested = false;

    /**
     * The control views are looked up lazily by their setters; trackTitleView and seekBar are
     * cleared in onStop and playTrack so they are found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Blink phase flipped by titleBlinker on each run.
     */
    private boolean titleVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Main-thread handler used to post dialog work from the track-info callbacks.
     */
    private final Handler handler = new Handler();

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Receives the bound service, refreshes the controls, then reconciles playlists: a
        // non-empty service list that matches the shown one replaces it, an empty or missing
        // service list is replaced by the shown one, and a non-matching service list is left
        // alone. Finally a pending auto-play request is carried out.
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // The binder keeps a reference to the service; get() may return null, which the checks
            // below allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            updateControls();
            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object makes index, state and modes shared
                        // between screen and service, so later changes on either side show in the
                        // list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is switched to the same object so rows reflect the service's
                        // current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // With no usable list in the service, the shown list is given to it so play,
                    // next and previous act on what the user sees.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The AutoPlayTrack index from the launching intent is played once the service is
                // available and then cleared; refreshAdapter consumes it the same way if it runs
                // first with a bound service.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;


    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service)
        {
            // Once bound, the cache service is switched to the shared audio_cache.dat file and
            // given this screen's Audio333553_cache.dat for mergeAndDelete.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio333553_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            cacheServiceBound = false;
            // The reference to the cache service stays after a disconnect; only the flag and
            // serviceHelper are reset.
            serviceHelper = null;
        }
    };

    /**
     * Each run of the Runnable toggles the current-time view, so a paused track shows a blinking
     * time; startTitleBlink and stopTitleBlink start and stop it.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                // Visibility is set from the flag before the flag flips, so consecutive runs
                // alternate between visible and invisible.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position while a track plays and reposts itself only
     * while isPlaying() is true, so polling ends by itself after pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the time text then shows
                    // 0:00 instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar view, one second later.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item. With a title and any of artist, album or year,
     * the present parts are joined in brackets, for example title "Song", no artist, album "LP",
     * year "1999" gives "Song (LP, 1999)"; with none of them only the title is used. A remote item
     * has its uri appended after a space. Without a title the uri alone is used, and a null item
     * gives an empty text inside the format string.
     */
    private String getNowPlayingText (AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
                boolean haveYear = (year != null && year.length() > 0) ? true : false;

                // Each part is added only when non-empty, and a comma separator comes only between
                // two present parts, so no leading or trailing commas appear.
                if (haveArtist || haveAlbum || haveYear)
                {
                    text += item.title;
                    text += " (";
                    if (haveArtist)
                    {
                        text += artist;
                        if (haveAlbum)
                        {
                            text += ", ";
                            text += album;
                            if (haveYear)
                            {
                                text += ", ";
                                text += year;
                            }
                        }
                        else if (haveYear)
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            text += album;
                            if (haveYear)
                            {
                                text += ", ";
                                text += year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                else
                {
                    text += title;
                }
                // The address of a remote item is added after any title text so a shared message
                // carries where the track comes from.
                if (item.isRemote())
                {
                    text = text.length() > 0 ? text + " " : text;
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either an explanation
     * dialog is shown whose OK button asks the system, or the system is asked at once; the sound
     * type doubles as the request code so onRequestPermissionsResult can tell types 1 to 3 apart.
     * With the permission, the type is mapped to a RingtoneManager type and the pending values are
     * cleared.
     */
    private void setSoundWithPermission (int soundType, int trackIndex)
    {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code; the dialog's listener
                                // reads the field because the method parameters are out of scope
                                // by then.
                                ActivityCompat.requestPermissions(Audio333553.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the dialog drops the pending request, so
                                // onActivityResult or a late permission result does not act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // Returns without clearing the pending values; onRequestPermissionsResult reads
            // pendingTrackIndex when the answer arrives.
            return;
        }
        // Types outside 1 to 3 fall through without action but still clear the pending values.
        switch (soundType)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load Audio333553_playlist.json if it is no older than maxAge
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAge)
    {
        Intent intent = new Intent("lanlabex.exodus.app.Audio333553.PlaylistManager.action.LOAD",
                                   null, Audio333553.this, Audio333553_PlaylistManager.class);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333553_playlist.json");
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * The item whose info is being fetched; it is saved across recreation so the progress dialog,
     * when restored, starts the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The fetch in progress; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    // The steps the helpers (TrackInfoCallback, TrackInfoFallbackTask) take around the track info dialog.
    void clearTrackInfoTask () { infoTask = null; }
    void resetTrackInfoScroll () { trackInfoScrollY = 0; }
    void clearPendingItem () { pendingItem = null; }

    /**
     * Receives a fetch result and posts the dialog work to the main-thread handler. The runnable
     * removes the progress dialog, fills the trackInfo fields (adding song title and listener
     * statistics only when a real result came back), and shows the info dialog.
     */
    void showTrackInfo (final AudioItem item, final TrackInfo result)
    {
        // Clearing these first marks the fetch as finished, so onSaveInstanceState no longer
        // stores the item and a cancel of the progress dialog has no task left to stop.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run ()
                {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutCast = "";
                    // The comparison is by identity, so only the object returned by
                    // TrackInfo.empty() counts as having no data. getSongTitle must not
                    // return null.
                    if (result != null && result != TrackInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0)
                        {
                            // Example: title "Radio One" and song "News" give "Radio One", a blank
                            // line, then "News", using the platform line separator twice.
                            trackInfoTitle += (separator + separator + result.getSongTitle());
                        }
                        shoutCast = "";
                        // A non-zero status counts as online.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCast += status;
                        shoutCast += separator;
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutCast += currentListeners;
                        shoutCast += separator;
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutCast += peakListeners;
                        shoutCast += separator;
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutCast += maxListeners;
                        shoutCast += separator;
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutCast += bitRate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every result shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchHtml(item.uri);
                }
            };
            handler.post(r);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other value reset the shuffle icon and tint it with the secondary color.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            Resources res = getResources();
            Drawable d;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    d = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the shown list and to the service's list, shuffling each when shuffle is
     * turned on, then redraws the indicator, persists the mode and shows the message if one was
     * given.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the same object as the shown list, or one already in the
                // same order, hasSameOrder is true and the list is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getModePreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode, which reads this file, returns
                // the new mode right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, and returns whether any entry changed so onPostExecute can
     * redraw rows. The loop checks isCancelled() on every item, so cancel(true) from onStop stops
     * it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio333553 audioActivity;

        @Override
        protected Object doInBackground (Object[] params)
        {
            boolean changed = false;
            if (audioActivity.playlist != null && audioActivity.audioCacheService != null)
            {
                // Read once per pass; a change of these settings takes effect on the next pass.
                boolean usingCache = NetworkUtils.isCachingAllowed();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (audioActivity.audioService != null)
                {
                    // When the service plays another list, serviceItem is AudioItem.empty(), so no
                    // row is treated as the one playing.
                    boolean servicePlaylistMatches = audioActivity.playlist.matches(audioActivity.audioService.getPlaylist());
                    AudioItem serviceItem = servicePlaylistMatches ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audioActivity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean sameAsServiceItem = item.isSameAs(serviceItem);
                            if (audioActivity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(key);
                                // A saved item loses its saved mark when caching is not allowed or
                                // its file is missing.
                                if (cacheItem.saved)
                                {
                                    if (!(usingCache && audioActivity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioActivity.audioCacheService.setItemSaved(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (usingCache && audioActivity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioActivity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries are queued again, except
                                // items that are not cacheable or are live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        audioActivity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistMatches || !sameAsServiceItem))
                                {
                                    audioActivity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its mark as it is.
                            if (servicePlaylistMatches && sameAsServiceItem)
                            {
                                if (audioActivity.audioService.isPlaying())
                                {
                                    if (audioActivity.audioService.isStreaming())
                                    {
                                        audioActivity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioActivity.audioService.isPaused())
                                {
                                    audioActivity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = audioActivity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = audioActivity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (audioActivity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(key);
                                if (cacheItem.saved)
                                {
                                    if (!(usingCache && audioActivity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioActivity.audioCacheService.setItemSaved(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (usingCache && audioActivity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioActivity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task is declared with raw Object results.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean isChanged = (Boolean)result;
            // A cancelled task does not touch the list, so a pass that finishes after onStop makes
            // no UI change.
            if (!isCancelled() && isChanged && audioActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled ()
        {
        }

    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Preference keys in the file from getModePreferences; the stored values are enum constant
     * names.
     */
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    final static String REPEAT_MODE = "REPEAT_MODE";
    private int toolbarColor;

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the repeat icon in the primary color; any other value uses the
     * repeat icon with the secondary color.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            Drawable d;
            int color;
            Resources res = getResources();
            switch (repeatMode)
            {
                case OFF:
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    d = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio333553.this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the shown list gets it directly, and the
     * mode is then drawn and persisted; a message, if given, is shown as a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getModePreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause appears only when playing and the shown list is
     * the one in the service, so playback of another list leaves the play button visible.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        if (playing && isPlaylistActive())
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean showingTrackInfo;

    /**
     * A url recorded in lastBadHtml is not fetched again; null also counts as not fetchable.
     */
    private boolean shouldFetchHtml (String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    // True when the cache service knows the given path and the file is on disk
    private boolean isCachedFileAvailable (String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // Nothing is realigned when the service already holds a list identical to the
                // shown one; the new list still gets the playback state and is handed over below.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service list with other tracks is left alone, and the new list is not
                    // handed to the service.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by its uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so rows of the new list show the right playing or
                // paused mark.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so the new list becomes the service's
            // list either way.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetProgress ()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink ()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Both indicators are drawn from the persisted modes, not from the playlist object.
     */
    private void updateIndicators ()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Content of the track-info dialog: filled by showTrackInfo, read by onPrepareDialog and saved
     * and restored across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    View trackInfoView;
    /**
     * Ids for the managed dialogs of showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen; it differs from the request codes 1 to 3
     * used for the storage permission.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * A url known to give no usable page; read by shouldFetchHtml and saved across recreation
     * under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The AutoPlayTrack index from the launching intent, or -1; consumed by onServiceConnected or
     * refreshAdapter.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio333553_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        // Delegates to the shared helper with the "material" argument.
        return helper.isReachable(this, "material");
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Key set on both the resource-built and the expanded playlist builders, so both kinds of list
     * carry the same key.
     */
    private static final String PLAYLIST_ID = "Audio333553/playlist_811853_725917_333553";

    /**
     * With preferences available, the stored name or OFF always wins, because valueOf never
     * returns null. The playlist and service fallbacks are reached only when getModePreferences
     * returns null. A stored name that is no longer a RepeatMode constant throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sp = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sp != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default; a
     * stored name that is no longer a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sp = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sp != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example on an empty list) stored
     * as 0. refreshAdapter reads it back from the same getPreferences(MODE_PRIVATE) file.
     */
    private void savePosition ()
    {
        if (layoutManager != null)
        {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION)
            {
                trackIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name together with the current row
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the shown list; most controls and broadcasts
     * check this before acting on playback.
     */
    private boolean isPlaylistActive ()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    private int displayRotation = -1;

    /**
     * Before Android 6.0 no runtime check exists for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    private boolean hasCellularRadio() {
        TelephonyManager manager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a radio; only a phone type of NONE hides the
        // ringtone option.
        return ( manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Moves the shown list to the given row, hands the list to the service and sends the play
     * action with TRACK_INDEX. If the service is not bound yet, it binds with the same intent and
     * returns; onServiceConnected then refreshes the controls. Without an adapter item or a
     * service nothing is sent, but the list's current index has still moved.
     */
    private void playTrack (int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio333553.this, audioService.getClass());
            intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!audioServiceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTotalTime (String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime (String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }

    }

    /**
     * Only the three RingtoneManager types used by this screen have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Puts a playlist built from the key, the current modes and the class name into the manager's
     * static slot, then sends EXPAND with the resource array ids of files, titles, descriptions
     * and types. The manager is asked to save after expanding, and the refresh spinner stays until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent("lanlabex.exodus.app.Audio333553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio333553_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio333553_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio333553_track_files);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio333553_track_titles);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio333553_track_descriptions);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio333553_track_types);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333553_playlist.json");
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist in, then scrolls to
     * the row saved by savePosition. With a list and a bound service it consumes a pending
     * auto-play request, playing only when the service is stopped or paused on another list, so
     * playback already running is not interrupted; the request is cleared either way.
     */
    private void refreshAdapter ()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio333553));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getModePreferences()
    {
        // A fixed file name rather than getPreferences, so the modes live under
        // lanlabex.exodus.app.AudioActivity and not in this screen's own preferences.
        return getSharedPreferences("lanlabex.exodus.app.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Expands the refresh item's action view as a spinner; when the menu does not exist yet,
     * progressStarted makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else
        {
            progressStarted = true;
        }
    }
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so a later menu rebuild does not start the spinner again.
        progressStarted = false;
    }

    /**
     * The menu item id carries the row index and the group id the action: 1 to 3 set system
     * sounds, 4 shares, 6 shows track info, 11 downloads and plays, 12 queues a download, 13
     * cancels it, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the
     * cached file. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId)
        {
            case 1:
                if (showRingtoneOption)
                {
                    // Setting a system sound first needs permission to write settings; without it
                    // the settings-screen flow starts and onActivityResult resumes the request.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (showShareOption)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String text = getNowPlayingText(item);
                            // Falls back to naming the app when the item text is empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // pendingItem.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && (item.isCacheable() && !item.type.isLiveStream()))
                    {
                        // Separate request codes from RequestCodes keep the two PendingIntents
                        // apart.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = item.title;
                        Intent audioIntent = new Intent("lanlabex.exodus.app.audio.action.PLAY", null, Audio333553.this, AudioService.class);
                        audioIntent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                        {
                            audioIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", pl.id);
                        }
                        audioIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_MANAGER_PREFIX", Audio333553_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            audioIntent.putExtra("lanlabex.exodus.app.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent for this screen's LOAD request
                        // to the manager, plus the playlist id, manager action prefix and title.
                        Intent playlistLoadIntent = Audio333553_PlaylistManager.createLoadIntent(this, "Audio333553_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        audioIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        PendingIntent autoStartIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (autoStartIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true, autoStartIntent);
                        }
                        else
                        {
                            intent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
                            intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", true);
                            intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT", autoStartIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    // Live streams and items that are not cacheable cannot be downloaded, so the
                    // entry does nothing for them.
                    if (item != null && (item.isCacheable() && !item.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(item.uri);
                        }
                        else
                        {
                            intent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
                            intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the row that is current in the list the service
                // holds.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio333553.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio333553.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean progressReset = false;
                    // For the current track of the active list the player is also moved to the
                    // start; for any other row only the cache's stored progress is reset, which
                    // needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item.uri);
                        }
                        else
                        {
                            intent = new Intent("lanlabex.exodus.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and title state, then obtains the playlist:
     * if the manager is idle, an expandable list is loaded from its file and any other list is
     * built straight from the resource arrays; if the manager is busy, its pending broadcast
     * delivers the list. Ends by reading the display rotation and applying the theme.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio333553_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevView = (ImageButton)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setOnClickListener(this);
        }
        ImageButton nextView = (ImageButton)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean showTrackInfo = false;
        // Restores the dialog and title state saved in onSaveInstanceState; a saved pendingItem
        // means a fetch was interrupted, which counts as showing track info.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // Read again on every creation from the launching intent.
            pendingAutoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding, for example after a rotation, no new
        // request is sent; only a fresh start recomputes the flags, and a running expansion gets
        // its spinner back.
        if (!Audio333553_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio333553_track_types, R.array.Audio333553_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // a saved playlist up to one day old is reused unless track info is being shown
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_ID;
                builder = builder.fromResources(this, R.array.Audio333553_track_files, R.array.Audio333553_track_titles,
                                     R.array.Audio333553_track_descriptions, R.array.Audio333553_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio333553_track_types, R.array.Audio333553_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio333553_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * The info dialog is built around a freshly inflated trackInfoView; its OK button and cancel
     * both clear showingTrackInfo so it is not restored after recreation. The progress dialog's
     * cancel stops a running fetch, clears its item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialogInterface)
                    {
                        // Acts only while a fetch task exists; once showTrackInfo has run the task
                        // field is already null.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, the title falls back to track_has_no_title, and each of artist, album,
     * year, listener statistics and description shows its heading, divider and text only when its
     * text is non-empty, else all three are GONE. The description view restores the saved scroll
     * position.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout has measured the text;
                            // scrolling earlier would be clamped to the unmeasured height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO)
        {
            // A fetch starts each time this dialog is shown. For a live stream, InfoFetchTask
            // runs, unless the url is known to be bad, in which case the info is shown with an
            // empty result. An asset is read through AssetMetadataTask, and anything else through
            // UrlMetadataTask on its url. With no pending item, TrackInfoErrorTask is posted.
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (shouldFetchHtml(item.uri))
                    {
                        pendingItem = item;
                        AudioFileCallback streamInfoCallback = new AudioFileCallback(this, item);
                        InfoFetchTask infoFetchTask = new InfoFetchTask(streamInfoCallback);
                        infoTask = infoFetchTask;
                        infoFetchTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
                    infoTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        // A non-empty folder is prefixed, so folder "audio" with url "a.mp3" opens
                        // "audio/a.mp3".
                        // While the list still loads after recreation, the manager's copy gives the folder.
                        Playlist folderOwner = (playlist != null) ? playlist : Audio333553_PlaylistManager.getCurrentPlaylist();
                        String folder = (folderOwner != null) ? folderOwner.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the fetch state is cleared and
                        // TrackInfoFallbackTask is posted instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new TrackInfoFallbackTask(this, item));
                        }
                        return;
                    }
                }
                UrlMetadataTask metadataTask = new UrlMetadataTask(trackInfoCallback);
                infoTask = metadataTask;
                metadataTask.execute(new String[] {item.uri});
                return;
            }
            if (handler != null)
            {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, the device has a cellular radio; each failure
     * shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone (int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item ids carry the row index and group ids the action, matching onContextItemSelected. Track
     * info is offered only for a non-null item, and the ringtone entry only on devices with a
     * cellular radio.
     */
    @Override
    public void onCreateTrackMenu (ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularRadio())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with the share icon; otherwise it is removed.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists; a spinner requested before the menu
        // existed is started here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            // The shuffle items leave consumed false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio333553.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Repeat items act only with a playlist; without one they go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Prefers the service's now-playing text, skipping the no_track placeholder and adding
            // the address of a remote item; otherwise the shown list's current item; otherwise the
            // app name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote())
                    {
                        text += (text.length() > 0 ? " " : "") + playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshAdapter returns to it after the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio333553.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            default:
                break;
        }

        if (consumed)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
        // Saves the scroll row and the current track of the shown list.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart ()
    {
        super.onRestart();
        // Only expandable lists are refreshed after returning: an EXPANDED status in the manager
        // starts a new expansion, and a SAVED one reloads the file.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio333553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // reuse the saved playlist if it is at most one day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll position of an open info dialog is taken
     * from its live view, so it comes back after recreation.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop ()
    {
        super.onStop();
        // Saves unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio333553_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when a bind was requested but the connection never arrived.
        if (audioServiceBound || bindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are looked up again after a restart.
        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running track-info fetch and stops the blinker; the service reference is dropped
     * here, not in onStop.
     */
    @Override
    protected void onDestroy ()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    /**
     * Reads the player type, binds to AudioService with the START action unless a bind is already
     * under way, and registers the three receivers. updateControls uses whatever service reference
     * is held, so before the first connection it shows the idle state.
     */
    @Override
    protected void onStart ()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("lanlabex.exodus.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("lanlabex.exodus.app.Audio333553.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * The manager reads the list from its static slot, not from the intent; the result comes back
     * as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("lanlabex.exodus.app.Audio333553.PlaylistManager.action.SAVE", null, this, Audio333553_PlaylistManager.class);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333553_playlist.json");
        Audio333553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the primary color is the contrast color of the toolbar background; otherwise the
     * given color is used. The secondary color is derived from the toolbar background and the
     * primary color, or equals the primary color when no toolbar theme resolves. Play, pause,
     * previous, next, title and both times get the primary color; the shuffle and repeat
     * indicators get the secondary one.
     */
    private void applyTheme (int color)
    {
        if (color == -1)
        {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0)
            {
                int theme = ThemeUtils.getBackgroundColor(this, toolbarId);
                primaryColor = ThemeUtils.getContrastColor(theme);
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
        {
            int toolbarTheme = ThemeUtils.getBackgroundColor(this, toolbarId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    private void setTrackTitle (String value)
    {
        // Stored even when the view is missing, so the text is still saved and restored.
        statusText = value;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only once the time view has been found, and forces it visible so a blink does not leave
     * it hidden.
     */
    private void stopTitleBlink ()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again. With an active list and a loaded track it sets maximum,
     * position, both times and the title, and starts polling while playing, then installs the seek
     * listener and sets the buttons. Otherwise everything is reset to zero, the title becomes
     * no_track and the rows are redrawn.
     */
    private void updateControls ()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when unset or still showing no_track, so an error
                    // message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentString;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentString = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentString = "0:00";
                    }
                    setCurrentTime(currentString);
                    int duration = audioService.getDuration();
                    String totalString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(totalString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar s, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only in the active list; the time text follows
                        // the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }


                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A color of -1 leaves the background unchanged. controlColor goes to applyTheme, where -1 falls back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady (int color, int controlColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(controlColor);
    }

    // Intentionally does nothing.
    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Stores the request and asks first; OK opens the system write-settings screen for this
     * package, whose result returns to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:lanlabex.exodus.app"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel (DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onClick (View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands the shown list to the service and plays its current index, or 0 without a
            // list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio333553.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", index);
                    intent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio333553.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio333553.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service when the shown list is active;
                // otherwise they only move the shown list's current index and redraw the rows.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio333553.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio333553.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String shuffleString = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleString);
                }
                else
                {
                    String shuffleString = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleString);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String repeatString;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each step.
                switch (repeatMode)
                {
                    case OFF:
                        repeatString = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatString);
                        break;

                    case ONE_TRACK:
                        repeatString = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatString);
                        break;

                    case ALL_TRACKS:
                        repeatString = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatString);
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * After the settings screen, permission to write settings is checked again; if granted, the
     * stored request resumes through setSoundWithPermission, which may still ask for storage
     * permission.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrackSelected (int index)
    {
        // Negative indexes are ignored.
        if (index >= 0)
        {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes in setSoundWithPermission; a denial
     * does nothing, and the pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
}
