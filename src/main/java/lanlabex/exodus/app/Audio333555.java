/*
 * Runs one audio playlist screen: it lists the tracks, drives playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * download it or view its details. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio333555_PlaylistManager service, which hands it back through a
 * shared static slot and local broadcasts. PlaylistManagerReceiver and onServiceConnected both
 * decide whether the activity and the service share one playlist object. Player state comes back
 * through AudioServiceReceiver broadcasts and a one-second progress poll. onStart binds the
 * service and registers the receivers, and onStop unbinds, unregisters and saves the playlist.
 * Shuffle and repeat modes live in shared preferences and are pushed into both playlist copies
 * whenever they change.
 */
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
 * Besides handling the control buttons, the activity serves as the adapter's track-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes `this` to PlaylistAdapter
 * three times.
 */
public class Audio333555 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	/**
	 * These three values serve as both the permission request code and the sound type:
	 * requestRingtoneAction passes them to requestPermissions, and onRequestPermissionsResult
	 * switches on them to pick the RingtoneManager type. Context menu groups 1 to 3 carry the same
	 * values.
	 */
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it. It sits
	 * apart from 1 to 3, so it never reaches the storage-permission branch.
	 */
	private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs: showDialog creates them once in onCreateDialog and fills them
	 * again on each show in onPrepareDialog.
	 */
	static final int AUDIO_INFO_DIALOG_ID = 2;
	static final int AUDIO_WAITING_FOR_INFO_DIALOG_ID = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper for isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

	/**
	 * Kept from onToolbarSwatchReady and used as the music-controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a newer title may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog's ScrollView. It is reset to 0 when a new info dialog
	 * opens and restored after rotation through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog to fill the
	 * dialog's sections, and carried across recreation in the instance state. An empty or null
	 * value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched, and the task fetching them. Both are cleared when
	 * the result is shown or the wait is cancelled. pendingItem is also parcelled into the
	 * instance state, so a fetch under way survives rotation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * A uri for which no stream details are fetched: needsTrackInfoUpdate answers false for it,
	 * and onPrepareDialog then shows empty info. It is volatile, so a read on any thread sees the
	 * latest write.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;				// auto-play on next playlist loaded
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts it later. Also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh menu item is kept; it is set only when the playlist can be
	 * expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is up or about to be shown. A restored true value makes onCreate
	 * reload the playlist at once instead of accepting a cached one.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader serviceHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, looked up once in onCreate and used for the fallback share
	 * text.
	 */
	int appNameId = -1;
	/**
	 * The ringtone request waiting on a permission dialog or the settings screen; -1 in both
	 * fields means none. They are cleared on every exit path of the permission flow.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int textColor = -536870913;
	/**
	 * serviceStarting is set as soon as bindService is called and serviceBound once the connection
	 * arrives. Checking both in onStart keeps a second bind from starting while the first is still
	 * pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Phase of the paused-time blink: the next tick shows the time if true, hides it if false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the starting intent's AutoPlayTrack extra; -1 means none. It is
	 * consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter runs when both
	 * the service and the playlist exist.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's when the bind completes, then runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
			{
			// The binder holds a reference to the service, which is read once here. Until this
			// runs, audioService is null and every playback action in the activity does nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track on our playlist makes the current time blink straight after binding,
			// matching the Paused broadcast handling.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();

			if (playlist != null && audioService != null)
				{
				Playlist p = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it. Ours is replaced by
				// the service's copy only when the two match, so both sides then share one object
				// and a change to either copy shows in the other.
				if (p != null && p.size() != 0)
					{
					if (playlist.matches(p))
						{
						// the service already holds an equivalent playlist; use its copy
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
						}
					}
				else
					{
					// The service has no playlist or an empty one, so it is given ours. Resetting
					// startPosition and turning off auto-resume means a later play starts the
					// track from its beginning.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					}

				// An explicit track from the intent takes precedence over a general auto-play
				// request. Both flags are cleared so auto-play happens once, not on every rebind.
				if (autoPlayTrack >= 0)
					{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					}
				else if (autoPlayPending)
					{
					playTrackAt(0);
					autoPlayPending = false;
					}
				}

			// The icons follow the saved preferences rather than the service, so they match what
			// the next toggle will read.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(ComponentName className)
			{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
			}
		};

	/**
	 * When the cache service connects, it is switched to audio_cache.dat and then asked to
	 * mergeAndDelete this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
			{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio333555_cache.dat");
			}

		@Override
		public final void onServiceDisconnected(ComponentName className)
			{
			cacheBound = false;
			// Dropping the cache service also drops serviceHandle.
			serviceHandle = null;
			}
		};

	// Blinks the current time while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable()
		{
		@Override
		public final void run()
			{
			// Each tick flips the time view between visible and invisible. The null check covers
			// ticks that run before setCurrentTimeText has first found the view.
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so the loop ends by itself on pause or stop. updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					// update seek bar and current time display
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the service has no position yet; the bar is still handed -1, which
					// ProgressBar clamps to its minimum, and the time reads 0:00.
					if (seekPosition != -1)
						{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
						}
					else
						{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
						}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};

	/**
	 * Reacts only to drags by the user, not to the programmatic setProgress calls made by the
	 * poller and the receivers.
	 */
	private SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener()
		{
		@Override
		public final void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser)
			{
			if (fromUser && audioService != null)
				{
				// The service is told to seek only when it is playing our playlist; otherwise only
				// the shown time moves, and the service's position is left alone.
				if (isPlayingPlaylist())
					audioService.seekTo(newPosition);
				setCurrentTimeText(TimeFormat.format(newPosition));
				}
			}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};

	/**
	 * Builds the share text for a track: the title with any artist, album and year in parentheses,
	 * then the uri for remote tracks, all wrapped in the listening_to string. Example: title
	 * "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)".
	 */
	private String getNowPlayingText(AudioItem track)
		{
		String trackTitle = "";
		if (track != null)
			{
			String title = track.title;
			if (title != null && title.length() > 0)
				{
				boolean haveArtist = track.artist != null && track.artist.length() > 0;
				boolean haveAlbum = track.album != null && track.album.length() > 0;
				boolean haveYear = track.year != null && track.year.length() > 0;
				// Parentheses are added only when at least one detail exists, and details are
				// joined with ", " in the order artist, album, year, so no stray separators
				// appear.
				if (haveArtist || haveAlbum || haveYear)
					{
					String details = title + " (";
					if (haveArtist)
						{
						details += track.artist;
						if (haveAlbum)
							details += ", " + track.album;
						if (haveYear)
							details += ", " + track.year;
						}
					else if (haveAlbum)
						{
						details += track.album;
						if (haveYear)
							details += ", " + track.year;
						}
					else if (haveYear)
						details += track.year;
					title = details + ")";
					}

				if (track.isRemote())
					{
					// remote tracks are shared with their address
					trackTitle = (title.length() > 0 ? title + " " : title) + track.uri;
					}
				else
					trackTitle = title;
				}
			else
				{
				// No title. Use the track address, if there is one.
				if (track.uri != null && track.uri.length() > 0)
					trackTitle = track.uri;
				}
			}

		return getString(R.string.listening_to, trackTitle);
		}

	/**
	 * First step towards setting a sound or ringtone.
	 * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param itemIndex index of item being set as sound or ringtone
	 */
	private void requestRingtoneAction(int requestType, int itemIndex)
		{
		// The request is stored before any dialog appears, because the permission callbacks
		// receive no track index of their own.
		pendingRequestType = requestType;
		pendingRequestTrack = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// The rationale dialog runs only after an earlier denial. Its positive button asks for
			// the permission again and hands the result to onRequestPermissionsResult; negative or
			// cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Explain why the permission is needed before asking for it.
				this.showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
						@Override
						public final void onClick(DialogInterface dialog, int which)
							{
							switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType doubles as the request code, so the
									// result callback knows which sound type was asked for.
									ActivityCompat.requestPermissions(Audio333555.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
									return;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									{
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									return;
									}
								}
							}
						},
					new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel(DialogInterface dialog)
							{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							}
						});
				return;
				}

			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);

			// The rest of this operation gets done via onRequestPermissionsResult.
			return;
			}

		// The permission is already granted, so the sound is set now and the pending request
		// cleared. Any type other than 1 to 3 does nothing.
		switch (requestType)
			{
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
		}

	/**
	 * Asks the playlist manager service to load the saved playlist file, accepting a cached copy
	 * no older than the given age. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter starts expandPlaylist.
	 */
	private void loadPlaylistFile(long maximumCacheAgeInMilliseconds)
		{
		Intent load = new Intent("lanlabex.exodus.app.Audio333555.PlaylistManager.action.LOAD", null, this, Audio333555_PlaylistManager.class);
		load.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333555_playlist.json");
		load.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumCacheAgeInMilliseconds);
		startService(load);
		}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		// One listener serves both buttons and tells them apart by the `which` argument, while the
		// cancel listener covers back-press and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}

	/**
	 * @param	item	AudioItem whose info is being viewed
	 * @param	info	TrackInfo stats to show
	 */
	private void showTrackInfo(AudioItem item, TrackInfo info)
		{
		String dialogPieces;

		String newLineSeparator = System.getProperty("line.separator");
		// The check is on reference identity with the shared empty instance, which means "nothing
		// fetched". Only then are the stream statistics joined into one block of lines, and the
		// stream's song title is added under the item title after a blank line.
		if (info != null && info != TrackInfo.empty())
			{
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLineSeparator + newLineSeparator + info.getSongTitle() : item.title;

			// The status line reads online for any non-zero status, then current and unique
			// listeners, peak, maximum and bitrate follow, one per line.
			dialogPieces =
				getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLineSeparator +
				getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLineSeparator +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLineSeparator +
				getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLineSeparator +
				getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
			}
		else
			{
			trackInfoTitle = item.title;
			dialogPieces = "";
			}
		trackInfoShoutcast = dialogPieces;

		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections; only title, stream block and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
		}

	/**
	 * Defer show to after the Waiting for Info dialog is dismissed.
	 * @param	item	AudioItem whose info is being viewed
	 * @param	info	TrackInfo stats to show
	 */
	void showTrackInfoDeferred(final AudioItem item, final TrackInfo info)
		{
		// Cleared first, so a cancel of the waiting dialog that lands before the posted runnable
		// finds no task to cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
			{
			// Posting defers the switch until the current message has finished, then the waiting
			// dialog is removed and the info dialog shown with its scroll reset to the top.
			handler.post(new Runnable()
				{
				@Override
				public final void run()
					{
					removeDialog(AUDIO_WAITING_FOR_INFO_DIALOG_ID);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_INFO_DIALOG_ID);
					needsTrackInfoUpdate(item.uri);
					}
				});
			}
		}

	// Steps Audio333555_MetadataCallback and Audio333555_TrackInfoFallback take around showing the dialog, as showTrackInfoDeferred does.
	void clearTrackInfoTask() { pendingTask = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }
	void clearPendingItem() { pendingItem = null; }

	/**
	 * SEQUENTIAL restores the plain shuffle icon in the secondary text color; SHUFFLE keeps the
	 * current icon and tints it with the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
		{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			{
			Resources resources;
			Drawable drawable;
			int colorForFilter;

			switch (shuffle)
				{
				case SEQUENTIAL:
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawable);
					colorForFilter = textColor;
					break;

				case SHUFFLE:
					colorForFilter = accentColor;
					break;

				default:
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawable);
					shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			shuffleButton.setColorFilter(colorForFilter, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Applies a shuffle mode to both the activity's and the service's playlist, updates the icon,
	 * saves the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String text)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				{
				// The service copy is shuffled only when its order differs from our playlist's, so
				// a copy that already matches the freshly shuffled order is not reshuffled.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
				}
			}

		updateShuffleIcon(shuffle);
		SharedPreferences pref = getAppPreferences();
		if (pref != null)
			{
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null)
				{
				// Saved under PLAYLIST_MODE, where getSavedShuffleMode reads it back; commit
				// writes synchronously, so a read straight after sees the new value.
				edit.putString("PLAYLIST_MODE", shuffle.name());
				edit.commit();
				}
			}
		if (text != null && text.length() > 0)
			showToast(text);
		}

	/**
	 * OFF shows the plain repeat icon in the secondary text color; ONE_TRACK switches to the
	 * repeat-one icon and ALL_TRACKS to the plain icon, both tinted with the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
		{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			{
			Resources resources;
			Drawable drawable;
			int colorForFilter;

			switch (repeat)
				{
				case OFF:
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					colorForFilter = textColor;
					break;

				case ONE_TRACK:
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					colorForFilter = accentColor;
					break;

				case ALL_TRACKS:
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorForFilter = accentColor;
					break;

				default:
					resources = getResources();
					drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			repeatIndicator.setColorFilter(colorForFilter, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Unlike shuffle, repeat is set on the service as a whole rather than on its playlist copy,
	 * and on our playlist if one exists. The mode is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String text)
		{
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);
		SharedPreferences pref = getAppPreferences();
		if (pref != null)
			{
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null)
				{
				edit.putString("REPEAT_MODE", repeat.name());
				edit.commit();
				}
			}
		if (text != null && text.length() > 0)
			showToast(text);
		}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is requested and
	 * the service is playing our playlist; a service busy with another playlist leaves play
	 * showing.
	 */
	private void updatePlayPauseButtons(boolean playMode)
		{
		boolean playing = playMode && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	/**
	 * True for any uri except null and the one stored in lastBadHtml; a null lastBadHtml never
	 * matches, so every non-null uri is fetched.
	 */
	private boolean needsTrackInfoUpdate(String url)
		{
		return url != null && !url.equals(lastBadHtml);
		}

	private boolean isCachedFile(String fileName)
		{
		// True only when the cache service is bound and the file it maps the name to exists on
		// disk; an empty or null name is false without asking the service.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
		}

	/**
	 * For devices that need the write-settings grant: explains the need, then opens the system
	 * settings page for this package. The flow resumes in onActivityResult, which runs the
	 * storage-permission step once the grant is in place.
	 */
	private void requestWriteSettingsAction(int requestType, int itemIndex)
		{
		pendingRequestType = requestType;
		pendingRequestTrack = itemIndex;

		this.showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
				@Override
				public final void onClick(DialogInterface dialog, int which)
					{
					switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageIntent.setData(Uri.parse("package:lanlabex.exodus.app"));
							startActivityForResult(manageIntent, MY_PERMISSIONS_WRITE_SETTINGS);
							return;
							}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							return;
							}
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
				@Override
				public final void onCancel(DialogInterface dialog)
					{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					}
				});

		// The rest of this operation gets done via onActivityResult.
		}

	/**
	 * One Toast is kept and its text replaced, so quick repeated toggles update a single toast
	 * instead of queueing several.
	 */
	private void showToast(String toastText)
		{
		if (toastText != null && toastText.length() > 0)
			{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(toastText);
				toast.show();
				}
			}
		}

	// Brings the service's playlist in line with a newly loaded copy of the same playlist.
	private void syncServicePlaylist(Playlist loaded)
		{
		// Nothing happens without both a service and a loaded playlist. A service with no playlist
		// simply receives the loaded one.
		if (audioService != null && loaded != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				// When the service holds our very object, the loaded copy just inherits its player
				// state. Otherwise the service copy must match the loaded one, or the method
				// returns without handing anything over.
				Playlist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist))
					{
					if (!servicePlaylist.matches(loaded))
						return;
					int at = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at it is the one the
					// service is playing. Otherwise the playing item is looked up in the loaded
					// list, first as an item, then by uri. Example: service index 3 but playing
					// the item that sits at 5 in the loaded list gives 5.
					if (at == -1 || !AudioItem.areSame(servicePlaylist.getItem(at), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							at = loaded.indexOf(currentItem);
							if (at == -1)
								at = loaded.indexOf(currentItem.uri);
							}
						else
							at = -1;
						}
					// An index of -1 or outside the loaded list leaves the loaded playlist's own
					// current index unchanged.
					if (loaded.isValidIndex(at))
						loaded.setCurrentIndex(at);
					}
				loaded.playerState = audioService.getPlaybackState();
				}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
			}
		}

	private void applyToolbarTheme(int toolbarTextColor)
		{
		// -1 means the toolbar text color is not known yet, so it is taken from the toolbar theme.
		// If that theme does not resolve, accentColor keeps its earlier value.
		if (toolbarTextColor == -1)
			{
			// Text color is unknown. Take it from the toolbar theme.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = toolbarTextColor;
				}
			}
		else
			accentColor = toolbarTextColor;

		// The secondary color starts as the accent and becomes the theme's secondary text color
		// when the theme resolves; it tints the shuffle and repeat indicators, while all other
		// controls take the accent.
		textColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);

		ImageView v;
		v = (ImageView)this.findViewById(R.id.play);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView)this.findViewById(R.id.pause);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView tv;
		tv = (TextView)this.findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(accentColor);
		tv = (TextView)this.findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(accentColor);

		v = (ImageView)this.findViewById(R.id.prev);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView)this.findViewById(R.id.next);
		if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		v = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (v != null) v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		v = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (v != null) v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)this.findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(accentColor);
		}

	/**
	 * Runs through a chain of checks, each ending in its own toast: external storage mounted,
	 * playlist present, valid index, item found, not a live stream, and a phone radio when a
	 * ringtone is wanted. Only if all pass does SetRingtoneService receive the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
		{
		AudioItem picked = null;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			if (playlist != null)
				{
				if (playlist.isValidIndex(itemIndex))
					picked = playlist.getItem(itemIndex);
				if (picked != null)
					{
					if (picked.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
						{
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM", picked);
						service.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						this.startService(service);
						}
					}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	private void setTotalTimeText(String totalTimeText)
		{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
		}

	/**
	 * Selects the track in our playlist and hands that playlist to the service before the play
	 * intent, so the service plays the same list the screen shows. The adapter must return an item
	 * for the index, or nothing happens.
	 */
	private void playTrackAt(int trackIndex)
		{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", trackIndex);
			startService(play);

			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// While unbound, the play intent is also used to bind, and the UI is refreshed later
			// in onServiceConnected.
			if (!serviceBound)
				{
				serviceStarting = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
				return;
				}
			updatePlaybackUi();
			}
		}

	private void setCurrentTimeText(String currentTimeText)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
		}

	private static String getEventName()
		{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
		}

	/**
	 * Maps RingtoneManager sound types to display names and throws IllegalArgumentException for
	 * any other type; the three callers pass only alarm, ringtone or notification.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
			{
			switch (ringtoneType)
				{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
			}
		else
			nameId = R.string.alarm_sound;
		return getString(nameId);
		}

	private void setTrackTitle(String trackText)
		{
		// Stored even when the view is missing, so the text survives into the instance state and
		// the no_track comparisons.
		statusText = trackText;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackText);
		}

	/**
	 * Creates an empty playlist carrying the saved modes and this class name as its id, makes it
	 * the manager's current playlist, then asks the manager to expand it from the resource arrays
	 * and save the result. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist()
		{
		Intent expand = new Intent("lanlabex.exodus.app.Audio333555.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio333555_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio333555/playlist_811853_725917_333555";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getSavedShuffleMode();
		builder.repeatMode = this.getSavedRepeatMode();
		builder.id = this.getClass().getName();
		Audio333555_PlaylistManager.setCurrentPlaylist(builder.build());

		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio333555_track_files);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio333555_track_titles);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio333555_track_descriptions);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio333555_track_types);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333555_playlist.json");
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		startRefreshSpinner();
		}

	/**
	 * Does nothing without a RecyclerView. The first call creates the adapter; later calls give it
	 * the current playlist.
	 */
	private void refreshPlaylistAdapter()
		{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio333555));
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		// restore the saved scroll position
		SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
		if (pref != null)
			{
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}

		if (playlist != null && audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play fires only when the service is stopped, or paused on some other
				// playlist; && binds tighter than ||. Example: a service paused on this same
				// playlist is left alone and the request dropped.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				}
			else
				{
				// With neither an explicit track nor a pending request, there is nothing to do;
				// otherwise the pending flag is cleared whether or not play started.
				if (!autoPlayPending)
					return;

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(0);
				}
			autoPlayPending = false;
			}
		}

	/**
	 * A preferences file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE, while
	 * list position and player state go to the activity's own preferences.
	 */
	private SharedPreferences getAppPreferences()
		{
		return getSharedPreferences("lanlabex.exodus.app.AudioActivity", MODE_PRIVATE);
		}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF. An unknown stored name makes
	 * valueOf throw IllegalArgumentException. The playlist or service fallback runs only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
		{
		Playlist.RepeatMode repeat = null;
		SharedPreferences pref = this.getAppPreferences();
		if (pref != null)
			{
			String repeatString = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatString);
			}
		if (repeat == null)
			{
			repeat = Playlist.RepeatMode.OFF;
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			}
		return repeat;
		}

	/**
	 * Same scheme as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
		{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences pref = this.getAppPreferences();
		if (pref != null)
			{
			String shuffleString = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
			}
		if (shuffle == null)
			{
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			}
		return shuffle;
		}

	/**
	 * Saves the first fully visible row, or 0 if none is fully visible, plus the player state and
	 * current index when a playlist exists. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (RecyclerView.NO_POSITION == listIndex)
				listIndex = 0;

			SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
			if (pref != null)
				{
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null)
					{
					edit.putInt("listIndex", listIndex);
					if (playlist != null)
						{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
						}
					edit.commit();
					}
				}
			}
		}

	/**
	 * True whenever the service's playlist matches ours, playing or not; most playback UI and
	 * every broadcast from the service is gated on it.
	 */
	private boolean isPlayingPlaylist()
		{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		}

	private boolean canWriteSettings()
		{
		// Before API 23 no separate grant exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
		}

	/**
	 * Tests whether the user's device supports installing a ringtone.
	 * @return true, unless the device has no phone radio
	 */
	private boolean hasTelephony()
		{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu starts the spinner once the item is there.
	 */
	private void startRefreshSpinner()
		{
		boolean spinLater;
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spinLater = false;
			}
		else
			spinLater = true;
		refreshSpinning = spinLater;
		}

	private void resetProgress()
		{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
		}

	private void stopRefreshSpinner()
		{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
		}

	/**
	 * The seek bar is looked up again on every call because onStop drops it. With our playlist on
	 * the service the controls reflect its track; otherwise everything resets to the no-track
	 * state.
	 */
	private void updatePlaybackUi()
		{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			if (audioService != null && isPlayingPlaylist())
				{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
					{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached, no status exists, or the status is still no_track, so a title set by
					// a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();
					String currentTime;
					if (seekPosition != -1)
						{
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormat.format(seekPosition);
						}
					else
						{
						seekBar.setProgress(0);
						currentTime = "0:00";
						}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the once-a-second progress loop, which ends by itself when playback
					// stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(onSeek);
				updatePlayPauseButtons(audioService.isPlaying());
				return;
				}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			// The rows are redrawn so no row still shows a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			}
		}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent starts, because the
	 * manager reads it from there; the answer comes as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
		{
		Intent save = new Intent("lanlabex.exodus.app.Audio333555.PlaylistManager.action.SAVE", null, this, Audio333555_PlaylistManager.class);
		save.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333555_playlist.json");
		Audio333555_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(save);
		}

	/**
	 * Starting the blinker relies on the tick runnable, which tolerates a missing time view.
	 */
	private void startBlink()
		{
		if (blinkTimer != null)
			blinkTimer.start();
		}

	/**
	 * Stopping also forces the time visible, so a blink halted in its hidden phase does not leave
	 * the time blank. Without a time view the blinker is left running.
	 */
	private void stopBlink()
		{
		if (blinkTimer != null && currentTimeView != null)
			{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	@Override
	public final void onTrackSelected(int trackIndex)
		{
		// A negative index means no valid row and is ignored.
		if (trackIndex < 0)
			return;

		playTrackAt(trackIndex);

		getEventName();
		this.getActivityTitleForAnalytics();
		}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackItemIndex)
		{
		if (playlist != null && playlist.isValidIndex(trackItemIndex))
			{
			AudioItem track = playlist.getItem(trackItemIndex);
			if (track != null)
				{
				menu.setHeaderTitle(track.title);
				menu.add(6, trackItemIndex, 0, R.string.audio_context_menu_track_info);
				}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone option also requires a phone radio; the notification, alarm and share
			// options depend only on their flags.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, trackItemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, trackItemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, trackItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, trackItemIndex, 0, R.string.audio_context_menu_share);
			}
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio333555_activity_title);
		}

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

	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		return parentReachability.isReachable(this, "material");
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Back from the system write-settings screen: with the grant, the stored request continues
		// into the storage-permission step; without it, the request is dropped.
		if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS)
			{
			if (canWriteSettings())
				{
				if (pendingRequestType != -1 && pendingRequestTrack != -1)
					requestRingtoneAction(pendingRequestType, pendingRequestTrack);
				}
			else
				{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	public void onClick(View v)
		{
		// Play restarts the service on our playlist at its current index, or 0 without a playlist.
		// Pause and stop go straight to the service.
		if (v != null)
			{
			int viewId = v.getId();
			if (viewId == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
					startService(play);

					getEventName();
					this.getActivityTitleForAnalytics();
					}
				}
			else if (viewId == R.id.pause)
				{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			else if (viewId == R.id.stop)
				{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			else if (viewId == R.id.prev)
				{
				// Previous and next drive the service when it is playing our playlist; otherwise
				// they only move the selection in our list and redraw the rows.
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			else if (viewId == R.id.next)
				{
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			else if (viewId == R.id.indicator_shuffle)
				{
				// Change to the opposite state.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			else if (viewId == R.id.indicator_repeat)
				{
				// Change the repeat mode to the next one in the cycle.
				switch (getSavedRepeatMode())
					{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id carries the track index set in onCreateTrackMenu; -1 means no index, so the
		// item goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
			{
			// Groups 1 to 3 ask for the write-settings grant first if it is missing, then for
			// storage permission, before the sound is set.
			case 1:
				if (ringtoneEnabled)
					{
					if (canWriteSettings())
						requestRingtoneAction(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					else
						requestWriteSettingsAction(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
				return true;

			case 2:
				if (notificationEnabled)
					{
					if (canWriteSettings())
						requestRingtoneAction(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					else
						requestWriteSettingsAction(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
				return true;

			case 3:
				if (alarmEnabled)
					{
					if (canWriteSettings())
						requestRingtoneAction(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
					else
						requestWriteSettingsAction(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
				return true;

			case 4:
				// Shares the track's text, falling back to a generic line with the app name if it
				// is empty.
				if (shareEnabled)
					{
					Intent shareIntent = null;
					if (playlist != null)
						{
						AudioItem track = playlist.getItem(index);
						if (track != null)
							{
							String trackTitle = getNowPlayingText(track);

							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
					}
				return true;

			// Only records the item and opens the waiting dialog; onPrepareDialog starts the fetch
			// for pendingItem.
			case 6:
				if (playlist != null)
					{
					AudioItem track = playlist.getItem(index);
					if (track != null)
						{
						track.type.isLiveStream();
						pendingItem = track;
						showDialog(AUDIO_WAITING_FOR_INFO_DIALOG_ID);
						}
					}
				return true;

			// Download-then-play wraps a play intent in a PendingIntent the cache service fires
			// once the download succeeds. The extras give the service the track index, playlist id
			// and manager prefix, plus a PendingIntent to reload the playlist file.
			case 11:
				// download, then play
				if (playlist != null)
					{
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
						{
						// A fresh request code per PendingIntent keeps the play and load
						// PendingIntents distinct from each other and from earlier ones.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = track.title;
						Intent play = new Intent("lanlabex.exodus.app.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", index);
						play.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
						if (p != null)
							play.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", p.id);
						play.putExtra("lanlabex.exodus.app.extra.PLAYLIST_MANAGER_PREFIX", Audio333555_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
							play.putExtra("lanlabex.exodus.app.extra.TITLE", title);
						Intent load = Audio333555_PlaylistManager.createLoadIntent(this, "Audio333555_playlist.json");
						play.putExtra("lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
						PendingIntent onSuccess = PendingIntent.getService(this, requestCode, play, 0);
						if (onSuccess == null)
							{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent carrying the PendingIntent as its
						// auto-play action.
						if (cacheService != null)
							cacheService.download(track.uri, false, true, onSuccess);
						else
							{
							Intent downloadAndPlay = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadAndPlay.putExtra("lanlabex.exodus.app.extra.FROM_URI", track.uri);
							downloadAndPlay.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", true);
							downloadAndPlay.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT", onSuccess);
							startService(downloadAndPlay);
							}
						getEventName();
						getActivityTitleForAnalytics();
						}
					}
				return true;

			case 12:
				// queue for download
				if (playlist != null)
					{
					AudioItem queued = playlist.getItem(index);
					if (queued != null && queued.isCacheable() && !queued.type.isLiveStream())
						{
						// Queuing works like download-then-play without a follow-up action; live
						// streams and items that can't be cached are skipped.
						if (cacheService != null)
							cacheService.queueDownload(queued.uri);
						else
							{
							Intent queueDownload = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueDownload.putExtra("lanlabex.exodus.app.extra.FROM_URI", queued.uri);
							queueDownload.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
							startService(queueDownload);
							}
						}
					}
				return true;

			case 13:
				// cancel download
				if (playlist != null && cacheService != null)
					{
					AudioItem canceled = playlist.getItem(index);
					if (canceled != null)
						cacheService.cancelDownload(canceled.uri);
					}
				return true;

			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop reach the service only when the chosen row is the current track of
			// the playlist it is playing.
			case 16:
				// pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				return true;

			case 17:
				// stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				return true;

			case 18:
				// reset the playback position
				if (audioService != null && playlist != null)
					{
					boolean dataChanged = false;
					// For the current track the service also seeks to 0; any other track only has
					// its saved progress cleared, and that needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
						dataChanged = true;
						}
					else if (cacheService != null)
						{
						cacheService.setItemProgress(playlist.getItemUri(index), 0);
						dataChanged = true;
						}

					if (dataChanged)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				return true;

			case 19:
				// delete the downloaded file
				if (playlist != null)
					{
					// Deletion goes to the bound cache service, or otherwise as a DELETE intent.
					AudioItem deleted = playlist.getItem(index);
					if (deleted != null)
						{
						if (cacheService != null)
							cacheService.deleteItem(deleted.uri);
						else
							{
							Intent itemDelete = new Intent("lanlabex.exodus.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							itemDelete.putExtra("lanlabex.exodus.app.extra.FROM_URI", deleted.uri);
							startService(itemDelete);
							}
						}
					}
				return true;

			default:
				return super.onContextItemSelected(item);
			}
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Order matters: the controls stub is inflated before its buttons are looked up and wired,
		// and the RecyclerView gets its layout manager before refreshPlaylistAdapter may set an
		// adapter.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio333555_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
			{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// With no inflated view, the stub is hidden.
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
			}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check throughout, so the layout must provide
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		// The local copy is also forced true when an info fetch was under way, so the reload below
		// can react to either case.
		boolean showingTrackInfo;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			showingTrackInfo = false;

		Intent startingIntent = this.getIntent();
		if (startingIntent != null)
			{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
			}

		autoPlayPending = false;

		// If the manager is already loading or expanding, no second request starts; its broadcast
		// will deliver the playlist, and the spinner is shown if it is expanding.
		if (!Audio333555_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio333555_track_types, R.array.Audio333555_track_files);
			if (playlistExpandable)
				{
				refreshNeeded = true;

				// reload at once while track info is shown or pending, otherwise accept a playlist up to a day old
				long maxAgeToRefresh = 86400000L;
				if (this.showingTrackInfo || showingTrackInfo)
					maxAgeToRefresh = 0L;
				loadPlaylistFile(maxAgeToRefresh);
				}
			else
				{
				// A playlist that can't be expanded is built at once from the four resource arrays
				// and shown without a manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio333555/playlist_811853_725917_333555";
				Playlist.PlaylistBuilder arrays = builder.fromResources(this, R.array.Audio333555_track_files, R.array.Audio333555_track_titles, R.array.Audio333555_track_descriptions, R.array.Audio333555_track_types);
				arrays.loadMode = Playlist.LoadMode.AUTOMATIC;
				arrays.shuffleMode = this.getSavedShuffleMode();
				arrays.repeatMode = this.getSavedRepeatMode();
				arrays.id = this.getClass().getName();
				playlist = arrays.build();

				refreshPlaylistAdapter();
				}
			}
		else
			{
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio333555_track_types, R.array.Audio333555_track_files);
				refreshNeeded = playlistExpandable;
				}
			if (Audio333555_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
			}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout llContent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, llContent);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarTheme(-1);
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
			case AUDIO_INFO_DIALOG_ID:
				{
				// The inflated view is kept, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public final void onClick(DialogInterface dialog, int which)
							{
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						})
					.create();
				}
			case AUDIO_WAITING_FOR_INFO_DIALOG_ID:
				{
				ProgressDialog waitingForInfoDialog = new ProgressDialog(this);
				waitingForInfoDialog.setMessage(getString(R.string.getting_track_info));
				waitingForInfoDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and drops its item; with no task recorded,
				// the cancel does nothing more.
				waitingForInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						if (pendingTask != null)
							{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(AUDIO_WAITING_FOR_INFO_DIALOG_ID);
							}
						}
					});
				return waitingForInfoDialog;
				}
			default:
				return super.onCreateDialog(id);
			}
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown)
			{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		// The refresh item survives only for playlists that can be expanded, and a spinner
		// requested before the menu existed starts now.
		if (refreshNeeded)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		LinearLayout llContent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, llContent);
		}

	@Override
	protected void onDestroy()
		{
		// The fetch is cancelled so it cannot report to a destroyed activity; the blinker is
		// stopped for the same reason.
		if (pendingTask != null)
			{
			pendingTask.cancel(true);
			pendingTask = null;
			}

		pendingItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean result = true;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// List position is saved before expanding, so refreshPlaylistAdapter can scroll back
			// to it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;

			// The share text comes from the service's current track if there is one, else from our
			// current item, else a generic line with the app name. A remote track gets its uri
			// appended.
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
					{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) // remote track, tag it with its address
						{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += track.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;

			// Both shuffle items set the mode but return false, so the superclass still sees the
			// selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			default:
				result = false;
			}

		// Unhandled items and those that return false fall through to the superclass.
		return result ? true : super.onOptionsItemSelected(item);
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		// List position and player state are saved every time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
		}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
		{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == AUDIO_INFO_DIALOG_ID)
			{
			// Each of the five sections is shown only when its text is non-empty; heading, divider
			// and text change visibility together. A missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView t;
				View v;

				t = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (t != null)
					t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				v = trackInfoView.findViewById(R.id.artist_heading);
				View vline = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (v != null) v.setVisibility(View.VISIBLE);
					if (vline != null) vline.setVisibility(View.VISIBLE);
					if (t != null)
						{
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (v != null) v.setVisibility(View.GONE);
					if (vline != null) vline.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
					}

				v = trackInfoView.findViewById(R.id.album_heading);
				vline = trackInfoView.findViewById(R.id.album_line);
				t = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (v != null) v.setVisibility(View.VISIBLE);
					if (vline != null) vline.setVisibility(View.VISIBLE);
					if (t != null)
						{
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (v != null) v.setVisibility(View.GONE);
					if (vline != null) vline.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
					}

				v = trackInfoView.findViewById(R.id.year_heading);
				vline = trackInfoView.findViewById(R.id.year_line);
				t = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (v != null) v.setVisibility(View.VISIBLE);
					if (vline != null) vline.setVisibility(View.VISIBLE);
					if (t != null)
						{
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (v != null) v.setVisibility(View.GONE);
					if (vline != null) vline.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
					}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				vline = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (v != null) v.setVisibility(View.VISIBLE);
					if (vline != null) vline.setVisibility(View.VISIBLE);
					if (t != null)
						{
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (v != null) v.setVisibility(View.GONE);
					if (vline != null) vline.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
					}

				v = trackInfoView.findViewById(R.id.description_heading);
				vline = trackInfoView.findViewById(R.id.description_line);
				t = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (v != null) v.setVisibility(View.VISIBLE);
					if (vline != null) vline.setVisibility(View.VISIBLE);
					if (t != null)
						{
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted, so it runs after the layout has measured the newly
						// set description.
						if (scrollView != null)
							scrollView.post(new Runnable()
								{
								@Override
								public final void run()
									{
									scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				else
					{
					if (v != null) v.setVisibility(View.GONE);
					if (vline != null) vline.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
					}
				}
			}
		else if (dialogId == AUDIO_WAITING_FOR_INFO_DIALOG_ID)
			{
			// Preparing the waiting dialog is what starts the fetch, so a dialog restored after
			// rotation restarts the fetch for the restored pendingItem.
			final AudioItem finalItem = pendingItem;
			if (finalItem != null)
				{
				// Live streams fetch stream statistics unless their uri is the one in lastBadHtml,
				// in which case the info dialog shows with empty info.
				if (finalItem.type.isLiveStream())
					{
					if (needsTrackInfoUpdate(finalItem.uri))
						{
						pendingItem = finalItem;
						InfoFetchTask infoTask = new InfoFetchTask(new Audio333555_StreamInfoListener(this, finalItem));
						pendingTask = infoTask;
						infoTask.execute(new String[] {finalItem.uri});
						return;
						}
					showTrackInfoDeferred(finalItem, TrackInfo.empty());
					return;
					}

				// local track
				pendingItem = finalItem;
				MetadataCallback listener = new Audio333555_MetadataCallback(this, finalItem);

				// Assets are opened from the playlist folder when one is set, for example folder
				// "music" and uri "a.mp3" give "music/a.mp3".
				if (finalItem.isAsset())
					{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try
						{
						String path = finalItem.uri;
						// While the list still loads after recreation, the manager's copy gives the folder.
						Playlist folderOwner = (playlist != null) ? playlist : Audio333555_PlaylistManager.getCurrentPlaylist();
						String dir = (folderOwner != null) ? folderOwner.folder : null;
						if (dir != null && !"".equals(dir))
							path = dir + "/" + path;

						// openFd throws IOException when the asset can't be opened, for example
						// when it is missing; the fallback then shows what is known without
						// metadata.
						task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
						return;
						}
					catch (IOException e)
						{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Audio333555_TrackInfoFallback(this, finalItem));
						return;
						}
					}

				// Everything else, local files and remote uris alike, goes through UrlMetadataTask
				// with the uri.
				UrlMetadataTask task = new UrlMetadataTask(listener);
				pendingTask = task;
				task.execute(new String[] {finalItem.uri});
				return;
				}

			// A waiting dialog with no item shows an error toast instead.
			if (handler != null)
				{
				handler.post(new Audio333555_TrackInfoErrorToast(this));
				}
			}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Set the checked state of the shuffle menu item.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
			{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
				{
				// Radio items are checked from the saved preferences, so the menu agrees with the
				// indicator icons.
				int shuffleItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
				}
			}

		// Set the checked state of the repeat menu item.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
			{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
				{
				int repeatItemId = R.id.repeat_mode_off;
				switch (getSavedRepeatMode())
					{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// The request code is the sound type passed by requestRingtoneAction, and the track comes
		// from pendingRequestTrack. An empty grant array means the request was cancelled, and
		// nothing is set.
		switch (requestCode)
			{
			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		// The pending request is cleared whatever the outcome, so a later grant can't replay it.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();
		// On return from another screen, an expanded playlist is expanded again, and a saved one
		// reloaded if no more than a day old; any other status does nothing.
		if (playlistExpandable)
			{
			AdManager.refresh();
			PlaylistStatus status = Audio333555_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L); // 1 day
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
		// Set while a configuration change retains the instance, and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, since trackInfoScrollY is not updated
		// while the user scrolls.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		}

	@Override
	protected void onStart()
		{
		super.onStart();

		// The player type is refreshed from preferences, while the bind itself always asks for
		// player type 0.
		PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
		if (newPlayerType != playerType)
			playerType = newPlayerType;
		// Binds with the START action; the flags keep a second bind from starting while one is
		// pending.
		if (!serviceBound && !serviceStarting)
			{
			serviceStarting = true;
			Intent startup = new Intent("lanlabex.exodus.app.audio.action.START", null, this, AudioService.class);
			startup.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
			bindService(startup, playerConnection, Context.BIND_AUTO_CREATE);
			}

		// Setup receivers
		if (audioReceiver == null)
			{
			IntentFilter audioServiceFilter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("lanlabex.exodus.app.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}

		if (ringtoneReceiver == null)
			{
			IntentFilter ringtoneFilter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}

		if (playlistReceiver == null)
			{
			IntentFilter playlistManagerFilter = new IntentFilter("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}

		// Refreshes the controls now; if the service is not bound yet, this shows the no-track
		// state until onServiceConnected runs.
		updatePlaybackUi();
		}

	@Override
	protected void onStop()
		{
		super.onStop();

		// Persist the playlist so it doesn't have to be rebuilt next time.
		if (playlistExpandable && !Audio333555_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}

		// Unbinds even if the connection is still pending, and clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceStarting)
			{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
			}

		if (audioReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Cached views are dropped so they are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		this.stopRefreshSpinner();
		}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarTitleText)
		{
		// -1 means no background color; the text color goes to applyToolbarTheme either way, where
		// -1 means resolve from the theme.
		if (toolbarBackground != -1)
			{
			toolbarColor = toolbarBackground;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
			}
		this.applyToolbarTheme(toolbarTitleText);
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * Registered for both ringtone outcomes; neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				// nothing to do
				}
			else if ("lanlabex.exodus.app.SetRingtoneService.ERROR".equals(action))
				{
				// nothing to do
				}
			}
		}

	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// hand the loaded playlist to the service only if it isn't playing another one
				boolean giveToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				Playlist currentPlaylist = Audio333555_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
					{
					// The loaded list becomes ours with the saved modes, is synced with the
					// service, shown, and saved again.
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (giveToService)
						{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlink();
					}
				return;
				}
			if ("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// No usable saved file, so the playlist is built fresh by expanding.
				expandPlaylist();
				return;
				}
			if ("lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Same handover as for a loaded playlist, without saving here, since the expand
				// request asked the manager to save; the spinner is stopped even if nothing was
				// delivered.
				boolean giveToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				Playlist currentPlaylist = Audio333555_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
					{
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (giveToService)
						{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}
					}
				stopRefreshSpinner();
				return;
				}
			// Of the error statuses, only ERROR_EXPANDING changes the screen, by stopping the
			// spinner.
			if (!"lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "lanlabex.exodus.app.Audio333555.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String errorStatusString = intent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS");
				if (errorStatusString != null)
					{
					switch (PlaylistStatus.valueOf(errorStatusString))
						{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
						}
					}
				}
			}
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Every broadcast is ignored unless the service is playing our playlist, so another playlist's
	 * playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;

			if ("lanlabex.exodus.app.broadcast.STATE_CHANGED".equals(action))
				{
				String state = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
				intent.getIntExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
					{
					// Preparing shows the new title and the pause button with the time at zero;
					// Paused starts the blink, while Playing refreshes the whole playback UI and
					// stops it.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped track clears the title, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
					}
				// Every state change redraws the rows, so the row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
				}
			if ("lanlabex.exodus.app.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				return;
				}
			if ("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String nowPlaying = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and some title other than no_track is shown.
				if (nowPlaying != null && nowPlaying.length() != 0)
					{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
					}
				else
					nowPlaying = getString(R.string.no_track);
				setTrackTitle(nowPlaying);
				return;
				}
			// An error message replaces the title; TRACK_CHANGED itself changes nothing here.
			if (!"lanlabex.exodus.app.broadcast.TRACK_CHANGED".equals(action)
				&& "lanlabex.exodus.app.broadcast.ERROR".equals(action))
				{
				String errorMessage = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
				}
			}
		}

	// Brings the cache states of the playlist's items in line with what is stored and playing.
	final class CacheSyncTask extends AsyncTask
		{
		/**
		 * The activity this task reads from; it has to be set before execute, because
		 * doInBackground reads its fields without a null check.
		 */
		Audio333555 activity;

		@Override
		protected final Object doInBackground(Object[] params)
			{
			Playlist playlist = activity.playlist;
			boolean changesMade = false;
			if (playlist != null && activity.cacheService != null)
				{
				boolean cachingAllowed = NetworkUtils.isCachingAllowed();
				boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
				// With the player service, item states also track what is playing; without it,
				// only saved and downloaded marks are handled.
				if (activity.audioService != null)
					{
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands as current, so no
					// item counts as playing and every PLAYING or STREAMING mark is reset to
					// STOPPED.
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String uri = item.uri;
							boolean itemIsPlaying = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(uri))
								{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A saved flag survives only while caching is allowed and the
								// cached file is present; otherwise it is cleared.
								if (cacheItem.saved)
									{
									if (!(cachingAllowed && activity.isCachedFile(cacheItem.fileName)))
										{
										activity.cacheService.setItemSaved(uri, false);
										changesMade = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									// A downloaded item becomes saved when caching is allowed and
									// its file is present; otherwise it drops back to NONE.
									if (cachingAllowed && activity.isCachedFile(cacheItem.fileName))
										activity.cacheService.setItemSaved(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changesMade = true;
									}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued items are passed to queueDownload again only while auto
								// download is enabled. Live streams and items that can't be
								// downloaded are never passed.
								if (autoDownloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.queueDownload(item.uri);
									}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !itemIsPlaying))
									{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changesMade = true;
									}
								}

							// The playing item is marked STREAMING or PLAYING from the service's
							// live state, or PAUSED when paused. A stopped service changes
							// nothing, and the continue skips the change flag.
							if (isPlayingPlaylist && itemIsPlaying)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								else
									{
									if (!activity.audioService.isPaused())
										continue;
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									}
								changesMade = true;
								}
							}
						}
					}
				else
					{
					int len = activity.playlist.size();
					// Without the player service, only saved and downloaded marks are reconciled,
					// by the same caching and file rules.
					for (int i = 0; i < len && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri))
								{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.saved)
									{
									if (cachingAllowed && activity.isCachedFile(cacheItem.fileName))
										continue;
									activity.cacheService.setItemSaved(uri, false);
									}
								else
									{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cachingAllowed && activity.isCachedFile(cacheItem.fileName))
										activity.cacheService.setItemSaved(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								changesMade = true;
								}
							}
						}
					}
				}
			// Tells onPostExecute whether any mark changed, so rows are redrawn only when needed.
			return Boolean.valueOf(changesMade);
			}

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			boolean gotChanges = (Boolean)result;
			// Nothing is redrawn after cancellation, when nothing changed, or without a
			// RecyclerView.
			if (!isCancelled() && gotChanges && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
