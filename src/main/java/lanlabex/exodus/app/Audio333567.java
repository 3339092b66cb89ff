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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener of the media bar buttons and as the item-click and context-menu
 * callback of PlaylistAdapter, which receives this activity for both adapter roles when
 * refreshList creates it.
 */
public class Audio333567
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    //************************************************************************
    // Private class stuffs
    //************************************************************************

    private static boolean initialized = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * caller here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * REFRESH_DIALOG is the indeterminate progress dialog shown while track info is fetched;
     * preparing it in onPrepareDialog is what starts the fetch, and showTrackInfoDialog removes it
     * before showing TRACK_INFO_DIALOG.
     */
    static final int REFRESH_DIALOG = 3;

    // Request code of the write settings screen
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Context menu groups; the first three are also used as permission request codes
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * Because these three ids are also the requestCode given to requestPermissions,
     * onRequestPermissionsResult can map the returned code straight back to the RingtoneManager
     * type: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    /**
     * Like the groups above, these are dispatched by onContextItemSelected, where the group id
     * selects the action and the item id carries the track's row position.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int NOW_PLAYING_MENU_GROUP_ID = 14;
    private static final int SELECT_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESET_MENU_GROUP_ID = 18;
    private static final int DELETE_MENU_GROUP_ID = 19;

    /**
     * Builds the fixed analytics event name "audio_event"; the click and menu handlers call it
     * next to getActivityTitleForAnalytics.
     */
    private static String getEventName()
    {
        return "audio" + "_event";
    }

    //************************************************************************
    // Private data
    //************************************************************************

    // Local broadcast manager, used to register the receivers below
    private LocalBroadcastManager broadcastManager;
    // Local broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    /**
     * Each receiver field is non-null while its receiver is registered with broadcastManager:
     * onStart creates and registers one only when the field is null, and onStop unregisters it and
     * clears the field, which keeps a restart from registering a second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row that savePosition stores under "listIndex", and scrolls
     * back to that row in refreshList.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set true by onRetainCustomNonConfigurationInstance when the activity is being kept across a
     * configuration change, and reset to false in onPause.
     */
    private boolean retainedForConfig;

    // Playlist that backs the recyclerview
    private Playlist playlist;

    // Cache helper
    private PlaylistLoader cacheHelper;

    // Cache task
    private CacheSyncTask cacheTask;

    // Last status page that gave no track info
    volatile String lastBadHtml;

    /**
     * -1 until onCreate resolves the application name resource; the share handlers pass it to
     * AppInfo.getAppName for the fallback text when no track is known.
     */
    int appNameId = -1;
    /**
     * True for an expandable playlist, which makes onCreateOptionsMenu keep the refresh item; it
     * is saved and restored with the instance state so a recreated activity keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a call to showRefreshProgress made before onCreateOptionsMenu has set refreshItem;
     * that method replays the request once the item exists, and hideRefreshProgress clears it.
     */
    private boolean startProgressPending;
    /**
     * The refresh menu item whose action view is expanded while an expansion runs; null before the
     * menu is built and when the playlist is not expandable.
     */
    private MenuItem refreshItem;

    // True if first-time creation indicates an expandable list
    private boolean playlistExpandable;

    // Permission stuff
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds a sound request, the menu group id and the
     * track position, across the storage permission dialog or the system write-settings screen; -1
     * in both means nothing is pending, and the paths that finish or abandon the request set them
     * back to -1.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Used for displaying track info
    View trackInfoView;
    /**
     * True while the track info dialog is on screen; the dialog's OK button and its cancel clear
     * it, and it is saved with the instance state, which also lets onCreate pick a zero maximum
     * age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's ScrollView: captured in onSaveInstanceState,
     * reapplied in onPrepareDialog after layout, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by setTrackInfo, read by onPrepareDialog to decide which rows of
     * the dialog to show, and saved with the instance state so the dialog content survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; saved as a parcelable under "GettingTrackInfo" so
     * onCreate knows a fetch was under way, and cleared when the info dialog is shown, when the
     * fetch is cancelled and when an asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled with cancel(true) when the progress dialog is
     * cancelled and again in onDestroy.
     */
    TrackInfoTask currentTask;

    // For controlling toasts
    private Toast toast = null;

    // Cache the colors to save some processing
    private int toolbarColor;
    /**
     * Starting values only; applyThemeColors sets the real highlight and dim colors in onCreate
     * and again in onToolbarSwatchReady, and the play, pause, time and indicator views are tinted
     * from these fields.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    // Connections to audio and cache services
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    // Context menu and share options
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean shareActionEnabled = true;

    /**
     * Connection to AudioService; besides keeping audioService, it reconciles the activity's
     * playlist with the one the service already holds and runs an autoplay request that was
     * waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The checks below allow for audioService to come out of the binder as null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Draws the controls from the service state before the playlist reconciliation below;
            // playTrack redraws them again if it starts a track.
            updatePlaybackUi();

            // Starts the paused-time blink as soon as the activity reconnects to a service paused
            // on this playlist, instead of waiting for a Paused broadcast.
            if (   audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Get the service's playlist
                Playlist serviceList = audioService.getPlaylist();
                // A service list that is non-null and non-empty wins when it matches ours: the
                // activity adopts that very object, so both sides share one current index and
                // order from then on; an empty service list is treated like no list and receives
                // the activity's list instead.
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Same playlist?
                    if (playlist.matches(serviceList))
                    {
                        // Yes, just interchange the lists
                        playlist = serviceList;
                        // Sets startPosition to 0 and turns auto-resume off, the same pair that
                        // playTrack and the pause, stop and reset handlers set before they act on
                        // the service.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is switched to the adopted object so its rows follow the
                            // service's current index.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // No service playlist here, just put activity playlist into service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is
                // consumed here once both the list and the service exist, then reset to -1 so
                // refreshList does not play it again. Example: an extra of 2 plays row 2 as soon
                // as the service connects.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playing the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle mode.
            updateShuffleIndicator(getShuffleMode());

            // Update the repeat mode.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference and bindRequested stays
            // true, so onStart does not bind again until onStop has reset both flags.
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection; while it is null, the download and delete handlers start
     * AudioCacheService with intents instead of calling it, and cancel and reset do less or
     * nothing.
     */
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is told which shared cache file to use and is given this
            // activity's own cache file name to merge in, in that order.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Specify the cache file to use and merge in the playlist's cache entries
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio333567_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // On disconnect the flag and cacheHelper are cleared, while the cacheService field
            // keeps its reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Controls and info for playback UI
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int rotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private String statusText;
    /**
     * Flipped on each blinker run; the next run sets the time text's visibility from it.
     */
    private boolean blinkVisible = false;

    // Handler
    private final Handler uiHandler = new Handler();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; code here reaches it
     * after a null check or after isPlayingThisPlaylist, which includes one.
     */
    private AudioService audioService;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips currentTimeText between visible and invisible using blinkVisible;
            // showNowPlayingIndicator stops the blinker and forces the text visible so it is not
            // left hidden mid-blink.
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //************************************************************************
    // Private methods
    //************************************************************************

    private Runnable progressUpdater = new Runnable()
    {
        // Re-posts itself on the seek bar every 1000 ms while the service reports playing, so the
        // chain ends by itself on pause or stop; it also ends once onStop has cleared seekBar.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the bar is given -1, which
                    // ProgressBar clamps to its minimum of 0, and the text shows 0:00.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Repeat callback in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats "title (album, artist, year)" with absent parts and their commas left out, then
     * appends the uri for remote items; with no title the uri alone is used. Example: title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". The result is
     * wrapped in R.string.listening_to, including when nothing was found and nowPlaying stays
     * empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String identifier = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    identifier += " (";
                    if (hasAlbum)
                    {
                        identifier += album;
                        if (hasArtist)
                        {
                            identifier += ", " + artist;
                        }
                        if (hasYear)
                        {
                            identifier += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        identifier += artist;
                        if (hasYear)
                        {
                            identifier += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        identifier += year;
                    }
                    identifier += ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the address of the stream or file.
                if (item.isRemote())
                {
                    if (identifier.length() > 0)
                    {
                        identifier += " ";
                    }
                    identifier += item.uri;
                }
                nowPlaying = identifier;
            }
            else
            {
                String nameFromUri = item.uri;
                if (nameFromUri != null && nameFromUri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for changing system settings, so true
     * is returned; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as lacking a phone; a
     * missing TelephonyManager is treated as phone capable.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            phoneCapable = false;
        }
        return phoneCapable;
    }

    /**
     * Second step of setting a sound, reached once system settings may be written: stores the
     * request, then either sets the sound at once when external storage write permission is held,
     * or asks for it, first through an explanation dialog when Android wants a rationale.
     * soundType doubles as the requestCode, and onRequestPermissionsResult uses it to pick the
     * RingtoneManager type for permissionTrackIndex.
     */
    private void setSoundWithPermission(int soundType, int index)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = index;

        // Permission to write external file is required
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to save the file
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio333567.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(explanation, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Permission already granted: the menu group is mapped to its RingtoneManager type, an
            // unknown group does nothing, and the pending request is cleared either way.
            switch (soundType)
            {
                case RINGTONE_MENU_GROUP_ID:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP_ID:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not change system settings: after the user confirms, the system
     * write-settings screen for this package opens, and onActivityResult with request code 50
     * resumes the request stored here.
     */
    private void requestWriteSettingsPermission(int soundType, int index)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = index;

        // Explain to the user why we need write settings permission
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open settings activity to allow this setting to be changed
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:lanlabex.exodus.app"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(explanation, listener, cancelListener);
    }

    /**
     * Asks Audio333567_PlaylistManager to load the persisted JSON playlist with the given maximum
     * age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, where NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load in the persisted playlist
        Intent intent = new Intent(
                "lanlabex.exodus.app.Audio333567.PlaylistManager.action.LOAD",
                null,
                this,
                Audio333567_PlaylistManager.class);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333567_playlist.json");
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Fill in the strings shown by the track info dialog
    private void setTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcast;
        // info is compared by reference with the shared TrackInfo.empty() instance, so a null or
        // empty result gives just the item's title and no stream status. Otherwise a song title
        // reported by the stream is placed under the item title after a blank line, for example
        // "My Station", an empty line, then the song.
        if (info != null && info != TrackInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            // Add the song title from the info if available
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title +
                        separator + separator +
                        info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Get the shoutcast status text
            int statusResource = info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            // Builds five lines joined by the platform line separator: online or offline from a
            // nonzero status, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = getString(statusResource) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those rows for info set
        // here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then posts the dialog work to uiHandler; that Handler was created
     * with the activity on its thread, so the dialog calls run there whichever thread calls this
     * method.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info)
    {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the managed progress dialog outright, so the next
                    // showDialog(REFRESH_DIALOG) builds a fresh one through onCreateDialog.
                    removeDialog(REFRESH_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() { currentTask = null; }

    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    void clearPendingItem() { pendingItem = null; }

    /**
     * SHUFFLE tints the button with highlightColor, SEQUENTIAL puts back the plain icon and tints
     * it with dimColor, and an unknown mode is dimmed the same way.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int highlight;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    highlight = dimColor;
                    break;
                case SHUFFLE:
                    highlight = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(highlight, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, refreshes the button,
     * stores it under PLAYLIST_MODE where getShuffleMode reads it back, and shows the toast when a
     * message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Set mode for active playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update shuffle mode in service
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // The service list is shuffled too unless hasSameOrder reports that it already matches
            // the activity list just shuffled, as when onServiceConnected made both fields point
            // at one object; shuffling that object a second time would change its order again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
            {
                serviceList.shuffle();
            }
        }

        // Update shuffle indicator in UI
        updateShuffleIndicator(mode);

        // Save the user's default
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file before returning, so the mode is stored even
                // if the process ends right after.
                editor.commit();
            }
        }

        // Show the toast message
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }

    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK highlights the repeat-one icon, ALL_TRACKS
     * highlights the plain icon, and an unknown mode is dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int highlight;
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    highlight = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    highlight = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    highlight = highlightColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(highlight, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setPlaylistMode for repeat: the service first, then the activity's list, the
     * indicator, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Update repeat mode in service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update active playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // Save the user's default
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast message
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Pause is shown in place of play only when playing is true and the service is on this
     * playlist; the buttons are looked up on first use while the fields are still null.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, the last status page that gave no
     * track info; onPrepareDialog uses it to avoid fetching that page again.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // True if the cache service has a file for the given cache path
    private boolean cacheFileExists(String path)
    {
        // cacheService.getItemPath turns the cache entry's file name into the path that is checked
        // on disk; no cache service, a null name or an empty name gives false.
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Set a track as ringtone, notification or alarm sound
    private void setAsSound(int position, int type)
    {
        // Make sure external storage is accessible
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Get the playlist
            if (playlist != null)
            {
                // Get the track
                AudioItem item = null;
                // The checks in this method run in order: external storage mounted, a playlist
                // present, a valid item at the position, not a live stream, and for ringtones a
                // phone-capable device; each failure shows its own toast and stops.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // Live streams cannot be set as sound
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

                    // Can't set ringtone on a device without phone capabilities
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    // Everything is good
                    else
                    {
                        // Set it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                        // broadcasts that SetRingtoneReceiver listens for.
                        intent.putExtra(
                                "lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Show track title
    private void setTrackTitle(String title)
    {
        // statusText keeps the last title shown; other code compares it with R.string.no_track and
        // it is saved with the instance state.
        statusText = title;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    // Show current time
    private void setCurrentTimeText(String time)
    {
        // Views are cached on first lookup; onStop nulls trackTitleText and seekBar so they are
        // looked up again after a restart.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    // Show total time
    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    private void playTrack(int position)
    {
        // Make the track the list's current track
        if (playlist != null)
        {
            // Marks the row current, then, if the adapter has an item there and the service is
            // known, hands the playlist to the service and starts it with the play action and
            // TRACK_INDEX. Starting the service, not just binding it, keeps playback going apart
            // from the binding; without audioService only the list's current index changes.
            playlist.setCurrentIndex(position);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            currentItem = adapter.getItem(position);
        }

        if (currentItem != null && audioService != null)
        {
            // Set up the audio service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "lanlabex.exodus.app.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Update UI
            trackTitleText = null;
            // Nulling trackTitleText just above makes updatePlaybackUi refresh the title from
            // getNowPlayingText, whether it runs now or later from onServiceConnected.
            if (!serviceBound)
            {
                // Bind to service, the connection callback updates the playback UI
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the controls are redrawn right away for the new track.
                updatePlaybackUi();
            }
        }
    }

    // Show the correct buttons with the correct action handlers
    private void updatePlaybackUi()
    {
        // Get playback UI controls from activity layout
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // seekBar is looked up again on each call because onStop clears it. The enabled branch
        // runs only when the service plays this playlist; otherwise the bar is disabled and the
        // whole control bar goes back to the no-track look.
        if (seekBar != null)
        {
            // Set up the controls for the current state
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Restore seek bar and time index, start it updating
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached, no
                    // status is known, or it still shows no_track, so an error message set by the
                    // receiver is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String timeString;
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormat.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    // The one-second progressUpdater chain starts only while the service is
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Set up the seekbar
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            // Only user drags seek; setProgress calls from the updater and the
                            // receiver arrive with fromUser false. The time text follows the thumb
                            // even while another playlist plays, but seekTo is sent only for this
                            // one.
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                            {
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar)
                            {
                            }
                        });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops the blink and repaints the rows against the new state.
                showNowPlayingIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Set up recycler view from the playlist
    private void refreshList()
    {
        // Get the recyclerview
        if (recyclerView == null)
        {
            return;
        }

        // Bind the data source
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context, item-click
            // listener and context-menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio333567)
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            // "listIndex" comes from savePosition in this activity's private preferences; a
            // missing value scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Restore playback
        if (playlist != null && audioService != null)
        {
            // autoPlayTrack is played only when the service is stopped, or paused on a different
            // playlist, so a track already running or paused from this list is not restarted.
            // Example: service paused on this list and AutoPlayTrack 4 gives no playback, and the
            // request is dropped. Without audioService the request stays for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (   audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Or just start playing first track
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                // A first-track request follows the same stopped-or-other-playlist rule, playing
                // row 0.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (   audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Get shared prefs
    private SharedPreferences getPrefs()
    {
        // A named file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
        // getPreferences(0) file that holds the list position and player state.
        return getSharedPreferences("lanlabex.exodus.app.AudioActivity", 0);
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when unset; the playlist's and then the service's
     * mode are consulted only when no preferences object exists. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode defaultMode;

        if (prefs != null)
        {
            String repeatMode = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            defaultMode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        else
        {
            defaultMode = null;
        }

        if (defaultMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            defaultMode = Playlist.RepeatMode.OFF;
        }

        return defaultMode;
    }

    /**
     * Mirror of getRepeatMode over PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode defaultMode;

        if (prefs != null)
        {
            String shuffleMode = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            defaultMode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        else
        {
            defaultMode = null;
        }

        if (defaultMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return defaultMode;
    }

    // Save position in recycler view
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for instance with an empty list, is stored as row 0; the playlist's
            // playerState name and current index are stored next to it in the same private
            // preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Save the playlist's player state and current track
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes before returning, so onPause has stored the position before
                    // the activity can be killed.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Stops the paused blink and leaves the time visible; does nothing until currentTimeText has
     * been found.
     */
    private void showNowPlayingIndicator()
    {
        // Stop blinking
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Playlist.matches, not reference equality, decides; it is the gate used by the service
     * receiver, the prev and next buttons and the play/pause display.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (   audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The manager answers with PLAYLIST_SAVED, or ERROR with ERROR_SAVING; PlaylistManagerReceiver
     * leaves the activity's list as it is in both cases.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent(
                "lanlabex.exodus.app.Audio333567.PlaylistManager.action.SAVE",
                null,
                this,
                Audio333567_PlaylistManager.class);
        intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME",
                "Audio333567_playlist.json");
        // The playlist reaches the manager through its static current-playlist field, not the
        // intent, so it is set before the service is started.
        Audio333567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carry the service's current track and state over to a new playlist and hand it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign newPlaylist to playlist before calling, so the isIdentical check
        // compares the service list with the new list itself. A service list that is neither that
        // list nor matches it is left alone. Otherwise the current index is carried over, the
        // service's playback state is copied onto the new list, and the list is handed to the
        // service with startPosition 0.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Take the index from the service's list if its current track is unchanged,
                    // otherwise look up the service's current item in the new list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only while its item still equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list by item, then by uri. Example: service index -1 and the current item at
                    // row 5 of the new list gives row 5; not found gives -1, which isValidIndex
                    // rejects, so the new list keeps its own index.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Retain player state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service also gets the new list when the two were identical or the service had no
            // list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Stores a builder-made playlist carrying key, modes and id in the manager's static field,
     * then sends the resource ids of the four track arrays and the JSON file name with
     * SAVE_AFTER_EXPANDING set. The manager replies with PLAYLIST_EXPANDED or an ERROR; refresh
     * progress stays up until then, or until onStop.
     */
    private void expandPlaylist()
    {
        // Start asynchronous playlist expansion
        Intent expandIntent = new Intent(
                "lanlabex.exodus.app.Audio333567.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio333567_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio333567/playlist_811853_725917_333567";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio333567_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio333567_track_files);
        expandIntent.putExtra(
                "lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio333567_track_titles);
        expandIntent.putExtra(
                "lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio333567_track_descriptions);
        expandIntent.putExtra(
                "lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio333567_track_types);
        expandIntent.putExtra(
                "lanlabex.exodus.app.PlaylistManager.extra.FILENAME",
                "Audio333567_playlist.json");
        expandIntent.putExtra(
                "lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as the progress display; before the menu exists the
     * request is parked in startProgressPending.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            // Show it once the menu item exists
            startProgressPending = true;
        }
    }

    /**
     * Collapses the refresh action view when the item exists and clears any parked request, so a
     * later onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * already showing instead of stacking separate toasts.
     */
    private void showToast(String message)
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
     * Sets highlightColor from the given color, or from the toolbar theme's text color for the
     * sentinel; if no toolbar theme resolves, the sentinel leaves highlightColor unchanged.
     * dimColor equals highlightColor unless a toolbar theme supplies a secondary text color. Play,
     * pause, prev, next and the three texts get the highlight; shuffle and repeat start dimmed
     * until their update methods retint them.
     */
    private void applyThemeColors(int color)
    {
        // -1 means: take the color from the toolbar theme
        if (color == 0xFFFFFFFF)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                highlightColor = color;
            }
        }
        else
        {
            highlightColor = color;
        }

        // Dim color is derived from the highlight color when the toolbar has a theme
        dimColor = highlightColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), highlightColor);
        }
        ImageView currentView = (ImageView)findViewById(R.id.play);
        if (currentView != null)
        {
            currentView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        currentView = (ImageView)findViewById(R.id.pause);
        if (currentView != null)
        {
            currentView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTextView = (TextView)findViewById(R.id.track_title);
        if (currentTextView != null)
        {
            currentTextView.setTextColor(highlightColor);
        }
        currentTextView = (TextView)findViewById(R.id.time_current);
        if (currentTextView != null)
        {
            currentTextView.setTextColor(highlightColor);
        }
        currentView = (ImageView)findViewById(R.id.prev);
        if (currentView != null)
        {
            currentView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        currentView = (ImageView)findViewById(R.id.next);
        if (currentView != null)
        {
            currentView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        currentView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (currentView != null)
        {
            currentView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        currentView = (ImageView)findViewById(R.id.indicator_repeat);
        if (currentView != null)
        {
            currentView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        currentTextView = (TextView)findViewById(R.id.time_total);
        if (currentTextView != null)
        {
            currentTextView.setTextColor(highlightColor);
        }
    }

    //************************************************************************
    // Playlist adapter callbacks
    //************************************************************************

    // A track in the list was clicked
    @Override
    public void onTrackSelected(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Build the context menu of a track
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // The item id of each entry is the row position, which onContextItemSelected reads back
        // with getItemId; the track info entry needs a real item, and the ringtone entry also
        // needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable())
            {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuAllowed)
            {
                menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //************************************************************************
    // Protected methods
    //************************************************************************

    // Return the string used as the screen title in analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio333567_activity_title);
    }

    // Returns the activity type used in analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Returns a list of the parent class names.
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Returns true if this is a detail activity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Returns true if the parent activity can be reached
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    // Returns true if the app uses a toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen, resultCode is not consulted and canWriteSettings
        // decides: granted with a stored request continues to the storage-permission step, denied
        // drops the request.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Handle button clicks
    @Override
    public void onClick(View view)
    {
        // Dispatches on view id. Play hands the playlist to the service and starts it at the
        // list's current index, or 0 without a list; pause and stop send their actions. Prev and
        // next move the service when it plays this list and otherwise only move the list's current
        // index; shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Set up the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the audio service with the selected track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "lanlabex.exodus.app.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is passed, the same value used by onStart and the
                    // download-and-play intent.
                    intent.putExtra(
                            "lanlabex.exodus.app.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause the audio service
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Stop the audio service
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    // Switch the audio service to the previous track
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // No service on this list, so only the list's current index moves and the rows
                    // repaint.
                    playlist.previous();

                    // Refresh list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            Audio333567.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    // Switch the audio service to the next track
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    // Refresh list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            Audio333567.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Handle the track context menu
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // getItemId carries the row position set in onCreateTrackMenu; an id of -1 goes to the
        // base class untouched.
        int index = item.getItemId();
        if (index == -1)
        {
            // Not handled, so load the base context menu behavior
            return super.onContextItemSelected(item);
        }

        // The group id tells which action the user wants to take
        int groupId = item.getGroupId();
        // Cases that reach break fall through to return true below, so the item counts as consumed
        // even when a guard skipped the action; only the default case and an item id of -1 go to
        // the base class.
        switch (groupId)
        {
            case TRACK_INFO_MENU_GROUP_ID:
                // View the track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        // Showing the progress dialog is what starts the fetch: onPrepareDialog
                        // reads pendingItem and launches the matching task.
                        showDialog(REFRESH_DIALOG);
                    }
                }
                return true;
            case RINGTONE_MENU_GROUP_ID:
                // Two permissions are chained for sounds: system write settings first, through the
                // settings screen when needed, then external storage in setSoundWithPermission.
                if (ringtoneAllowed)
                {
                    // Permission to change the system settings is required
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(RINGTONE_MENU_GROUP_ID, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP_ID, index);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(NOTIFICATION_MENU_GROUP_ID, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP_ID, index);
                    }
                    return true;
                }
                break;
            case ALARM_MENU_GROUP_ID:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ALARM_MENU_GROUP_ID, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_MENU_GROUP_ID, index);
                    }
                    return true;
                }
                break;
            case SHARE_MENU_GROUP_ID:
                if (shareMenuAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Download a cacheable track and play it when it's done
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // Build playlist load intent and play intent
                        int actionRequestCode = RequestCodes.next();
                        // Builds a PendingIntent for AudioService's PLAY action with the row
                        // index, the playlist id, the manager's action prefix and the title when
                        // present, and nests a second PendingIntent that reloads the playlist
                        // JSON. Fresh request codes from RequestCodes.next keep them apart: with
                        // flags 0, getService returns an existing PendingIntent, extras unchanged,
                        // when code and intent otherwise match.
                        Playlist trackPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent actionIntent = new Intent(
                                "lanlabex.exodus.app.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        actionIntent.putExtra(
                                "lanlabex.exodus.app.extra.TRACK_INDEX",
                                index);
                        actionIntent.putExtra(
                                "lanlabex.exodus.app.extra.PLAYER_TYPE",
                                0);
                        if (trackPlaylist != null)
                        {
                            actionIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        actionIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_MANAGER_PREFIX", Audio333567_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            actionIntent.putExtra("lanlabex.exodus.app.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio333567_PlaylistManager.createLoadIntent(
                                this,
                                "Audio333567_playlist.json");
                        actionIntent.putExtra(
                                "lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent actionPendingIntent = PendingIntent.getService(this, actionRequestCode, actionIntent, 0);
                        if (actionPendingIntent != null)
                        {
                            // A bound cache service takes the download and the autoplay
                            // PendingIntent directly; otherwise AudioCacheService is started with
                            // a DOWNLOAD intent carrying the same request.
                            if (cacheService != null)
                            {
                                cacheService.download(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        actionPendingIntent);
                            }
                            else
                            {
                                // Start the cache service with the download request
                                Intent queryIntent = new Intent(
                                        "lanlabex.exodus.app.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queryIntent.putExtra(
                                        "lanlabex.exodus.app.extra.FROM_URI",
                                        selectedItem.uri);
                                queryIntent.putExtra(
                                        "lanlabex.exodus.app.extra.AUTOPLAY",
                                        true);
                                queryIntent.putExtra(
                                        "lanlabex.exodus.app.extra.AUTOPLAY_INTENT",
                                        actionPendingIntent);
                                startService(queryIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_MENU_GROUP_ID:
                // Plain download: queued through the bound service, or by a DOWNLOAD intent with
                // AUTOPLAY false; non-cacheable items and live streams are skipped.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent queryIntent = new Intent(
                                    "lanlabex.exodus.app.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            queryIntent.putExtra(
                                    "lanlabex.exodus.app.extra.FROM_URI",
                                    selectedItem.uri);
                            queryIntent.putExtra(
                                    "lanlabex.exodus.app.extra.AUTOPLAY",
                                    false);
                            startService(queryIntent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case NOW_PLAYING_MENU_GROUP_ID:
            case SELECT_MENU_GROUP_ID:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_MENU_GROUP_ID:
                // Pause if this is the current audio track
                if (   audioService != null
                    && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index))
                {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_MENU_GROUP_ID:
                // Stop if this is the current audio track
                if (   audioService != null
                    && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case RESET_MENU_GROUP_ID:
                // Reset the track's position to the beginning
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // The current track is rewound in the service and its stored progress zeroed;
                    // another row only has its stored progress zeroed, which needs the cache
                    // service. Rows repaint only if something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        reset = true;
                    }

                    // Repaint the list
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_MENU_GROUP_ID:
                // The cached copy is deleted through the bound service or, without one, by a
                // DELETE intent to AudioCacheService.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        // Delete the cached file
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            Intent queryIntent = new Intent(
                                    "lanlabex.exodus.app.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            queryIntent.putExtra(
                                    "lanlabex.exodus.app.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(queryIntent);
                        }
                    }
                }
                break;

            default:
                // Not handled, so load the base context menu behavior
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers broadcasts within this app's process; the receivers
        // registered in onStart go through this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Load the appropriate activity title
        this.setToolbarTitle(R.string.Audio333567_activity_title);

        // Populate media control bar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar lives in a ViewStub inflated from music_controls; NO_ID as inflated id
        // lets the inflated root keep the id from its own layout, and a null result hides the
        // stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click handlers for the media buttons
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
        ImageButton currentButton = (ImageButton)findViewById(R.id.prev);
        if (currentButton != null)
        {
            currentButton.setOnClickListener(this);
        }
        currentButton = (ImageButton)findViewById(R.id.next);
        if (currentButton != null)
        {
            currentButton.setOnClickListener(this);
        }
        currentButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (currentButton != null)
        {
            currentButton.setOnClickListener(this);
        }
        currentButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (currentButton != null)
        {
            currentButton.setOnClickListener(this);
        }

        // Set up the recyclerview
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the fallback title resource if necessary
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore pending info if available
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys; a pending item counts as
        // restoring track info even when the dialog itself was not showing.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Save the autoPlayTrack if specified
        Intent intent = getIntent();
        // AutoPlayTrack picks a row to start once the service and the playlist are both ready;
        // autoPlayPending starts false, so no first-track autoplay is requested here.
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Start playlist manager to retrieve a playlist
        if (!Audio333567_PlaylistManager.isLoadingOrExpanding(
                this))
        {
            // With no load or expansion under way, the track types and files decide: an expandable
            // playlist is loaded from JSON with a maximum age of 86,400,000 ms (24 hours), or 0
            // when track info was showing or being fetched; otherwise the list is built straight
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio333567_track_types,
                    R.array.Audio333567_track_files);

            // Load persisted playlist
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio333567/playlist_811853_725917_333567";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio333567_track_files,
                        R.array.Audio333567_track_titles,
                        R.array.Audio333567_track_descriptions,
                        R.array.Audio333567_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // The built list is bound at once; audioService is still null in onCreate because
                // binding happens in onStart, so any autoplay waits for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A load or expansion is already running and its broadcast will deliver the playlist;
            // only a fresh start recomputes expandability, while a recreation keeps the restored
            // flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio333567_track_types,
                        R.array.Audio333567_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress if expanding
            if (Audio333567_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hint that these keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create AdView.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the rotation state
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Take the colors from the toolbar theme
        // Opaque white is the sentinel that makes applyThemeColors take the colors from the
        // toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are built once per id and reused until removeDialog, while
        // onPrepareDialog fills them on each showDialog; trackInfoView is kept so onPrepareDialog
        // and onSaveInstanceState can reach its rows and scroll view.
        switch(id)
        {
            case TRACK_INFO_DIALOG:
                // Filled in by onPrepareDialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface d)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;
            case REFRESH_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface d)
                        {
                            // Cancelling the progress dialog aborts the fetch and forgets the item
                            // so no info dialog follows; with no task running the dialog is simply
                            // dismissed.
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(REFRESH_DIALOG);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu for the current activity
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled)
        {
            // Enable the share menu item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Disable the share menu item
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            // Remove the refresh menu item if not using an expandable playlist
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Create AdView.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the fetch, drops pendingItem and the service reference, and stops the blinker
        // before the base class tears down.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        switch (menuItem.getItemId())
        {
            case R.id.share:
                // Start a chooser to share what is playing
                String message = "";

                // With a track in the service, the message is its now-playing text, unless that is
                // no_track, plus the uri of a remote item; otherwise the list's current item is
                // formatted with buildNowPlayingText.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        message += getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += item.uri;
                    }
                }
                else
                {
                    // Build the message from the list's current track
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Fall back to the app title if no track is known
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The repeat items need a list; without one they are passed to super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is set false after the mode change, so the shuffle items are also passed
                // to super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop the audio service
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio333567.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        // Check for default handling
        boolean consumed = true;
        // Returns true for handled items, and for unhandled ones whatever super returns.
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                consumed = true;
            }
            else
            {
                consumed = false;
            }
        }

        return consumed;
    }

    @Override
    protected void onPause()
    {
        // The list position is saved on each pause so refreshList can scroll back to it later.
        super.onPause();

        // Save the position
        savePosition();

        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Of the five sections below, each shows its heading, separator and text only when its
        // string is non-empty, and hides all three otherwise.
        if (id == TRACK_INFO_DIALOG)
        {
            // Rows are filled only while showingTrackInfo is true and the inflated view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String dialogTitle;
                    // An empty or missing title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        dialogTitle = trackInfoTitle;
                    }
                    else
                    {
                        dialogTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(dialogTitle);
                }

                // Set artist
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {

                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set album
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {

                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set year
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set description
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the ScrollView has laid out the
                            // new text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == REFRESH_DIALOG)
        {
            // Chooses the fetch by item kind: a live stream's status page, skipped in favour of
            // empty info when it equals lastBadHtml; a packaged asset opened as a file descriptor;
            // or a remote file read by URL. Each task reports to a callback object built with this
            // activity and the item.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Skip the status page that gave no info last time
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        InfoFetchTask.DownloadListener streamListener = new Audio333567_StreamInfoListener(this, item);
                        InfoFetchTask task = new InfoFetchTask(streamListener);
                        currentTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfoDialog(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataCallback fileListener = new Audio333567_MetadataCallback(this, item);

                // Handle local audio assets
                if (item.isAsset())
                {
                    // The task is recorded as currentTask before it runs so the progress dialog's
                    // cancel can stop it.
                    AssetMetadataTask task = new AssetMetadataTask(fileListener);
                    currentTask = task;
                    try
                    {
                        // Build the file path
                        String filepath = item.uri;
                        // Assets may live under the playlist's folder. An empty or null folder
                        // means the uri is already the asset path.
                        // While the list still loads after recreation, the manager's copy gives the folder.
                        Playlist folderOwner = (playlist != null) ? playlist : Audio333567_PlaylistManager.getCurrentPlaylist();
                        String folder = (folderOwner != null) ? folderOwner.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder keeps "a.mp3".
                        if (folder != null && !"".equals(folder))
                        {
                            filepath = folder + "/" + filepath;
                        }
                        // openFd throws for an asset stored compressed in the package; that
                        // exception, like a missing file, ends in the catch below.
                        AssetFileDescriptor fd = getAssets().openFd(filepath);

                        // Query fd for track info
                        task.execute(fd);
                    }
                    catch (IOException e)
                    {
                        // On failure the fetch state is cleared and Audio333567_TrackInfoFallback
                        // is posted with the item to the thread of uiHandler.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Audio333567_TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                // Handle remote audio
                UrlMetadataTask task = new UrlMetadataTask(fileListener);
                // Remote files are read by URL, again registered as currentTask so the progress
                // dialog can cancel them.
                currentTask = task;
                task.execute(item.uri);
                return;
            }

            // There's nothing pending to get
            if (uiHandler != null)
            {
                // No pending item: an error toast runnable is posted instead of a fetch.
                uiHandler.post(new Audio333567_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Checks the radio entry that matches the stored shuffle mode; the repeat submenu
                // below is handled the same way, with OFF as default.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }

        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // requestCode is the menu group passed by setSoundWithPermission; an empty grantResults
        // array means the request was cancelled. The pending fields are reset after every outcome,
        // including codes handed to super.
        switch (requestCode)
        {
            case RINGTONE_MENU_GROUP_ID:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_MENU_GROUP_ID:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_MENU_GROUP_ID:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset permission flags
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: the manager's stored status decides
        // whether to expand again (EXPANDED) or reload the saved JSON with a 24-hour maximum age
        // (SAVED); other statuses keep the current list.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio333567_PlaylistManager.readStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expanded playlist, reexpand it
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Saved playlist, load it
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Mark that we're about to release in favor of a new instance
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Keys here match those read in onCreate, including "LastBad7Html" as written.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player type from the user's preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService so neither onStart nor playTrack issues a
            // second bind while the connection is pending; BIND_AUTO_CREATE creates the service if
            // it is not running, and onStop unbinds it.
            bindRequested = true;

            // Bind to the audio service
            Intent intent = new Intent(
                    "lanlabex.exodus.app.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "lanlabex.exodus.app.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register the local broadcast receivers
        if (serviceReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and error,
            // delivered to AudioServiceReceiver through the local broadcast manager.
            IntentFilter intentFilter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("lanlabex.exodus.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // SetRingtoneService reports success or failure on these two actions.
            IntentFilter intentFilter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {

                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {

                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Redraws the controls from whatever service state is known at start.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable &&
                !Audio333567_PlaylistManager.isSavingOrExpanding(
                        this))
        {
            // An expandable list is saved on stop unless the manager is already saving or
            // expanding.
            savePlaylist();
        }

        // Cancel any pending cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested)
        {
            // Unbinds whether the connection arrived or is still pending, and resets both flags so
            // the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Remove the receivers
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleText = null;
        seekBar = null;

        // Collapses the refresh progress and clears any parked request; onRestart may start a new
        // expansion.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int actionbarSwatch)
    {
        // 0xFFFFFFFF serves as the no-swatch value here and in applyThemeColors; any other toolbar
        // swatch becomes the background of the control bar.
        if (toolbarSwatch != 0xFFFFFFFF)
        {
            // Re-color the media control bar
            toolbarColor = toolbarSwatch;
            LinearLayout mediaControlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlBar != null)
            {
                mediaControlBar.setBackgroundColor(toolbarColor);
            }
        }

        // Switch the controls to the new highlight color
        applyThemeColors(actionbarSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Set content layout
    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    // Class that handles ringtone service broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if (!"lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "lanlabex.exodus.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Class that handles playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            // PLAYLIST_LOADED: the manager's static current playlist becomes the active list with
            // the preferred modes, is synced into the service, bound to the adapter and saved
            // again.
            if ("lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has no playlist or this one
                boolean migrateServiceList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Get the repeat mode and shuffle mode for the player
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio333567_PlaylistManager.getCurrentPlaylist();
                // migrateServiceList was decided above against the old playlist, before it is
                // replaced; it is true when the service has no list or matches the old one, and
                // then the new list is handed to the service at the end.
                if (loadedPlaylist != null)
                {
                    // Set the active playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Build the adapter from the local playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    if (migrateServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // As in onServiceConnected, a service paused on this list starts the time
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, expand it
                expandPlaylist();
            }
            else if ("lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // PLAYLIST_EXPANDED follows the loaded case without saving again, since
                // expandPlaylist passed SAVE_AFTER_EXPANDING, and then ends the refresh progress.
                boolean migrateServiceList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio333567_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // Set the active playlist
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Build the adapter from the local playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (migrateServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lanlabex.exodus.app.Audio333567.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a PlaylistStatus name, and valueOf throws IllegalArgumentException
                // for an unknown one; only ERROR_EXPANDING changes the screen, by hiding the
                // refresh progress.
                String stringStatus = intent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Keep the playlist the activity currently has
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Audio Cache Service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {

        }
    }

    // Audio Service receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another playlist's playback leaves these controls alone.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("lanlabex.exodus.app.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
                intent.getIntExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showNowPlayingIndicator();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: bar and time are reset, and a real track title is cleared to an
                    // empty string while no_track stays.
                    case Stopped:
                        // Reset the seek bar and time
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        showNowPlayingIndicator();

                        // Clear the track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        showNowPlayingIndicator();
                        break;
                    // Paused: the play button comes back and the time starts blinking; Preparing
                    // and Playing stop the blink.
                    case Paused:
                        updatePlayButtons(false);

                        // Blink the time while paused
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Trigger a repaint
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change repaints the rows.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("lanlabex.exodus.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the now playing text
                String nowPlayingText = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text is replaced by an
                // empty string when the service is stopped and a track title is already shown.
                // Example: stopped with "Song A" displayed and "Song B" arriving leaves the title
                // empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // Clear the track name as we're stopped
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"lanlabex.exodus.app.broadcast.TRACK_CHANGED".equals(action)
                    && "lanlabex.exodus.app.broadcast.ERROR".equals(action))
            {
                // Show the error message
                String message = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
                // The error message replaces the title until a later state or text broadcast sets
                // it again.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Task that brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * activity is read from the worker thread for its playlist and services; cache states are
         * written only through the cache service.
         */
        Audio333567 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Reconciles each playlist item's cache entry with the files on disk and the player
            // state, and returns whether any entry changed so onPostExecute can repaint.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean allowCaching = NetworkUtils.isCachingAllowed();
                boolean allowDownload = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem activeItem = activePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean itemIsActive = item.isSameAs(activeItem);

                            if (activity.cacheService.isDownloaded(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // Saved items lose the flag if caching is off or their file is
                                // gone; downloaded, unsaved items become saved when the file
                                // exists and are reset to NONE otherwise. Example: caching
                                // allowed, file present and saved leaves the entry unchanged.
                                if (cacheItem.saved)
                                {
                                    // Drop the cached flag if caching is off or the file is gone
                                    if (!(allowCaching && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemSaved(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCaching && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable items that are not live
                                // streams go to queueDownload; items still marked PLAYING or
                                // STREAMING that are not the service's current item become
                                // STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!activePlaylist || !itemIsActive))
                                {
                                    // The track is no longer played
                                    activity.cacheService.setItemStatus(
                                            itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If audio service is playing this item, then update state
                            if (activePlaylist && itemIsActive)
                            {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; in any other state it is
                                // skipped, so a stopped current item keeps its entry.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemUri, playState);
                                changed = true;
                            }
                        }
                    }
                }

                // Cache service but no audio service
                else
                {
                    // Without the audio service only the saved and downloaded reconciliation runs;
                    // play states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (activity.cacheService.isDownloaded(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.saved)
                                {
                                    if (allowCaching && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(itemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (allowCaching && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Repaint the list if any cache state changed
        @Override
        protected final void onPostExecute(Object res)
        {
            // Repaints only if the task was not cancelled, something changed and the list view
            // exists.
            Boolean changed = (Boolean)res;
            if (!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
