/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from four resource arrays or loaded and expanded by the Audio333554_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Playback changes arrive
 * both through playerConnection and as AudioServiceReceiver broadcasts, and these update the seek
 * bar, the time labels, the title and the play/pause buttons. A per-track context menu sets a
 * track as ringtone, notification or alarm sound through a chain of permission steps, shares it,
 * works the audio cache, or fetches track info for a dialog. onStart binds the player and
 * registers the receivers, and onStop reverses both, so the two calls must stay paired.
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
import android.text.format.DateUtils;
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
 * The activity listens for its own control buttons and for the adapter's item clicks and context
 * menus, which is why refreshAdapter passes it to PlaylistAdapter three times.
 */
@SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression", "RedundantCast", "SimplifiableIfStatement", "SpellCheckingInspection", "WeakerAccess", "deprecation", "unchecked"})
public class Audio333554 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Key given to every Playlist.PlaylistBuilder here, both for playlists built from resources
	// and for the shell handed to the manager in expandPlaylist.
	static final String PLAYLIST_FOLDER = "Audio333554/playlist_811853_725917_333554";
	// Name the manager uses for load, save and expand, and that createLoadIntent uses for the
	// reload intent attached to download-and-play.
	static final String PLAYLIST_FILENAME_ASSETS = "Audio333554_playlist.json";
	// Resource arrays of files, titles, descriptions and track types. Playlist.isExpandable reads
	// the types and files, builder.fromResources reads all four, and expandPlaylist passes all
	// four ids to the manager.
	static final int TRACK_FILES_RES = R.array.Audio333554_track_files;
	static final int TRACK_TITLES_RES = R.array.Audio333554_track_titles;
	static final int TRACK_DESCRIPTIONS_RES = R.array.Audio333554_track_descriptions;
	static final int TRACK_TYPES_RES = R.array.Audio333554_track_types;

	// Managed dialog ids. onCreateDialog builds each dialog and onPrepareDialog fills it, and for
	// DIALOG_PENDING_REQUEST that preparation is what starts the metadata fetch.
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PENDING_REQUEST = 3;

	// Each code serves as the runtime permission request code and as the value kept in
	// pendingRequestCode. Both requestStoragePermissionForSound and onRequestPermissionsResult map
	// each code to one RingtoneManager sound type.
	private static final int REQUEST_CODE_USE_AS_RINGTONE = 1;
	private static final int REQUEST_CODE_USE_AS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_USE_AS_ALARM_SOUND = 3;

	// Matched in onActivityResult when the user returns from the system write-settings screen
	// opened by requestWriteSettingsForSound.
	private static final int ACTIVITY_WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean controlsEnabled = true;
	// Shared by every instance of this activity and used only by isParentReachable.
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	// Set by playerConnection and cleared in onDestroy. Until the bind completes it is null, so
	// the methods that use it check for null first.
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	// Set and cleared by cacheConnection. While the cache service is null, the context menu
	// actions fall back to starting AudioCacheService with intents.
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	// Cancelled and dropped in onStop.
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	// Text for the track-info dialog. setTrackInfo fills it and onSaveInstanceState stores it, and
	// onCreate reads it back, so an open dialog comes back with the same text after the activity
	// is recreated.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The track whose info is being fetched. When it is non-null, preparing DIALOG_PENDING_REQUEST
	// starts a fetch for it, and it is saved as "GettingTrackInfo" so a restarted activity fetches
	// again.
	AudioItem pendingItem;
	// The running metadata fetch. Cancelling the progress dialog and onDestroy both cancel it, and
	// showTrackInfo and clearTrackInfoTask drop it.
	TrackInfoTask trackInfoTask;
	// Stream URI that hasNewTrackHtml compares against: a live stream whose uri equals it skips
	// the network fetch and shows empty info. It is kept across recreation under "LastBad7Html",
	// and volatile makes each write visible to reads on other threads.
	volatile String lastBadHtml;

	// True when the playlist comes from the manager rather than straight from resources. It
	// decides the loading path in onCreate, the reload in onRestart and the save in onStop.
	private boolean playlistExpandable;
	// Cleared after any auto-play and in onCreate. When it is true, track 0 is played once both
	// the playlist and the service exist.
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh action state. refreshMenuItem is null until the options menu exists,
	// startProgressWhenReady remembers a progress request made before then, and needRefreshAction
	// decides whether the refresh item stays in the menu.
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	// True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
	// button or cancel, and it is saved so a recreated activity shows the dialog again.
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingPlaylistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// -1 means not yet resolved. onCreate looks it up once, and the share fallbacks use it for the
	// app name.
	int appNameId = -1;
	// The sound request waiting on permission steps, with -1 meaning none. The pair survives the
	// explanation dialog, the write-settings screen and the permission callback, and each path
	// clears it when it finishes.
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	// Replaced in onStart with the value from PodcastPreferences.
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	// Tint for playback controls and tint for mode indicators. applyToolbarColors replaces both at
	// the end of onCreate and again when the toolbar swatch arrives.
	private int accentTint = -536870913;
	private int controlTint = -536870913;
	// serviceBinding means a bindService call is outstanding, and serviceBound means the
	// connection has arrived. onStart binds only when both are false, and onStop unbinds when
	// either is true, so each bind has exactly one unbind.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Gates for the context menu entries and for the matching handlers in onContextItemSelected.
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	// Visibility state that titleBlinker flips on each run.
	private boolean titleBlinkOn = false;
	// Created with the activity, so posted work runs on the thread that built the activity.
	// showTrackInfo and the fetch fallbacks post dialog and toast work through it.
	private final Handler handler = new Handler();
	// Screen rotation recorded in onCreate.
	private int displayRotation = -1;
	// Track index from the "AutoPlayTrack" intent extra, with -1 meaning none. onServiceConnected
	// or refreshAdapter consumes it, whichever runs once both the playlist and the service exist,
	// and then resets it to -1.
	private int autoPlayTrack = -1;

	// On connect it stores the service, refreshes the controls and starts the blink if this
	// playlist is paused. It then reconciles playlists: a non-empty service playlist with the same
	// id replaces the activity's own object, while an empty or missing one is replaced by the
	// activity's playlist. Last, it runs any pending auto-play.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder. The result of serviceReference.get() is checked
			// for null before use in the later blocks.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateControls();
			isProgressTracked();

			if((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startTitleBlink();
			}

			if((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
				{
					// Stick with the service's playlist if the ids are the same.
					if(playlist.matches(audioServicePlaylist))
					{
						// From here on the activity and the service share one Playlist object, so
						// index and state changes made by the service show up in the adapter
						// without copying.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(syncCache());
						syncCache();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// The service has no usable playlist, so it receives this one and starts from
					// position 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(syncCache());
				}

				syncCache();

				// An explicit track from the intent wins over autoPlayPending. Both are cleared so
				// a later reconnect does not start playback again.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes. audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Points the cache service at the shared "audio_cache.dat" file, then merges this
			// activity's own cache file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio333554_cache.dat");

			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Drops the bound flag and any waiting playlist loader. audioCacheService itself stays
			// set.
			audioCacheBound = false;
			pendingPlaylistLoader = null;
			syncCache();
		}
	};

	// Each run shows or hides the current-time label and flips titleBlinkOn. startTitleBlink runs
	// it while playback is paused, and stopTitleBlink stops it and leaves the label visible.
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Moves the seek bar and time label once, then schedules itself again one second later while
	// the service is playing. When playback stops it does not reschedule, and that ends the loop.
	// A position of -1 means the service has none, and the label then shows "0:00".
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(Audio333554.this.progressUpdater, 1000L);
					}
					return;
				}

				// With no seek bar, for example after onStop cleared it, the loop ends here
				// because isProgressTracked returns false and nothing is posted again.
				isProgressTracked();
			}
		}
	};

	// Builds share text in the form "title (album, artist, year)", leaving out the empty parts and
	// their commas. For example, title "Song", empty album, artist "Band" and year "1999" give
	// "Song (Band, 1999)". A remote item gets a space and its uri appended, and an item with no
	// title uses its uri alone. The result is wrapped in R.string.listening_to.
	private String describeNowPlaying(AudioItem currentItem)
	{
		String nowPlaying = "";

		if(currentItem != null)
		{
			String title = currentItem.title;
			if((title != null) && (title.length() > 0))
			{
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if(hasAlbum || hasArtist || hasYear)
				{
					String info = title + " (";

					if(hasAlbum)
					{
						info = info + album;

						if(hasArtist)
						{
							info = info + ", " + artist;
						}

						if(hasYear)
						{
							info = info + ", " + year;
						}
					}
					else if(!hasArtist)
					{
						if(hasYear)
						{
							info = info + year;
						}
					}
					else
					{
						info = info + artist;

						if(hasYear)
						{
							info = info + ", " + year;
						}
					}

					title = info + ")";
				}

				if(currentItem.isRemote())
				{
					// The title is non-empty in this branch, so the ternary always adds a space
					// before the uri.
					nowPlaying = ((title.length() > 0) ? title + " " : title) + currentItem.uri;
				}
				else
				{
					nowPlaying = title;
				}
			}
			else
			{
				String path = currentItem.uri;
				if((path != null) && (path.length() > 0))
				{
					nowPlaying = currentItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	// First step of setting a sound once the write-settings check has passed. Without external
	// storage write permission it either explains and then asks, or asks at once, and
	// onRequestPermissionsResult continues from there. When permission is already granted it maps
	// the request code to a RingtoneManager type and calls setSoundAs directly.
	private void requestStoragePermissionForSound(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// No permission from the user to write to external file storage; explain and request it.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							// Declining, or any button other than OK, abandons the request, so the
							// pending pair goes back to -1.
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses pendingRequestCode, which was set above, so
								// onRequestPermissionsResult receives the same code and can pick
								// the sound type.
								ActivityCompat.requestPermissions(Audio333554.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch(requestCode)
		{
			case REQUEST_CODE_USE_AS_RINGTONE:
			{
				setSoundAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_CODE_USE_AS_NOTIFICATION_SOUND:
			{
				setSoundAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_CODE_USE_AS_ALARM_SOUND:
			{
				setSoundAs(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}

		// Reached only when permission was already granted, so the request is finished and the
		// pending pair is reset.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// Asks the manager service to load the saved playlist, passing maxAge as the allowed age in
	// milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	// PlaylistManagerReceiver.
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("lanlabex.exodus.app.Audio333554.PlaylistManager.action.LOAD", null, this, Audio333554_PlaylistManager.class);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_ASSETS);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// The same click listener is set for both buttons, so callers tell OK and Cancel apart by the
	// which argument.
	private void showPermissionDialog(String request, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(request)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	// Fills the dialog fields from the item and any fetched stream info. For example, item title
	// "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune". The stream
	// block lists online status, listeners, peak, maximum and bitrate, one per line. Artist, album
	// and year are set to empty here, so onPrepareDialog hides those sections.
	private void setTrackInfo(AudioItem item, TrackInfo info)
	{
		String shoutcast;

		if((info != null) && (info != TrackInfo.empty()))
		{
			String newline = System.getProperty("line.separator");

			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;

			// A non-zero status is shown as online, and zero as offline.
			shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ newline + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Clears the task and the pending item at once. The dialog switch is posted to the handler: it
	// removes the progress dialog, fills the fields, scrolls back to the top and shows the info
	// dialog.
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_PENDING_REQUEST);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackHtml(item.uri);
				}
			});
		}
	}

	// Steps of showTrackInfo, called around the track info dialog by Audio333554_MetadataCallback
	// and Audio333554_TrackInfoFallback.
	void clearTrackInfoTask() { trackInfoTask = null; }

	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	void clearPendingItem() { pendingItem = null; }

	// SEQUENTIAL resets the icon and uses the control tint. SHUFFLE keeps the current icon and
	// uses the accent tint, so the highlight comes only from the colour.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null)
		{
			int tint;

			switch(shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = controlTint;
					break;
				}
				case SHUFFLE:
				{
					tint = accentTint;
					break;
				}
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	// Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
	// the indicator, saves the mode as "PLAYLIST_MODE" in the shared audio preferences, and shows
	// the optional toast.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Update the playlist shown by this activity.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist;
		if(audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}

		// Also update the playlist in use by the AudioService.
		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when there is no activity list or its order
			// differs from the one just shuffled. When both lists already have the same order, a
			// second shuffle is skipped.
			if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save as default playlist mode.
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	// OFF uses the plain repeat icon with the control tint, ONE_TRACK uses the repeat-one icon
	// with the accent tint, and ALL_TRACKS uses the plain icon with the accent tint. Any other
	// value resets to the plain icon and the control tint.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			int tint;

			switch(repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = controlTint;
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentTint;
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-colour filter is replaced by the accent tint set at the end of
					// the method.
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = accentTint;
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	// Pushes the repeat mode to the service and to the activity's playlist, updates the indicator
	// and saves the mode as "REPEAT_MODE".
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save as default repeat mode.
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	// Shows exactly one of play or pause. Pause appears only when it is requested and the service
	// is playing this activity's playlist, so another playlist's playback leaves play showing. The
	// button views are looked up lazily and kept.
	private void updatePlayPauseButtons(boolean displayPauseButton)
	{
		displayPauseButton = displayPauseButton && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(displayPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(displayPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean shouldRefreshControls()
	{
		return true;
	}

	// True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
	// non-null uri counts as new.
	private boolean hasNewTrackHtml(String src)
	{
		return (src != null) && !src.equals(lastBadHtml);
	}

	// Needs a connected cache service and a non-empty file name, then checks on disk that the file
	// exists at the service's path for that name.
	private boolean isCachedFileAvailable(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Shown when system settings cannot be written. OK opens the system screen for this package,
	// and onActivityResult then goes on to the storage permission step. Cancel or dismiss clears
	// the pending request.
	private void requestWriteSettingsForSound(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// No permission from the user to write system settings; request it.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:lanlabex.exodus.app"));
						startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS_REQUEST_CODE);
						return;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	// Ignores null or empty text. It reuses one Toast instance and changes its text on each call.
	private void showToast(String text)
	{
		if((text != null) && (text.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Hands newPlaylist to the service while keeping its current track. If the service's list is
	// not the activity's current object and has a different id, the method returns without
	// changing anything. If the id matches, it keeps the service list's current index when that
	// index still points at the service's current item; otherwise it looks the item up in
	// newPlaylist. For example, if the current item sits at index 5 in the new list, the new
	// list's current index becomes 5.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if(audioServicePlaylist != null)
			{
				Playlist.checkConsistency();

				if(!audioServicePlaylist.isIdentical(playlist))
				{
					if(!audioServicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Carry the service's current track over to the new playlist.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if((currentIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							// Looks the item up as an object first, then by uri, so an equal track
							// in a freshly loaded list is still found.
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An item that cannot be found leaves -1 here, so the new list keeps its own
					// current index.
					if(newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's playback state into the list before installing it.
				// savePlayerPreferences later stores this state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Returns false on every call, and the callers do nothing with the result.
	private static boolean isProgressTracked()
	{
		return false;
	}

	// An accentColor of -1 means there is no swatch, so the accent comes from the toolbar theme's
	// text colour. If there is no theme either, accentTint keeps its previous value. controlTint
	// becomes the theme's secondary text colour, or the accent when there is no theme. Transport
	// buttons and time texts take the accent, and the mode indicators take the control tint.
	private void applyToolbarColors(int accentColor)
	{
		if(accentColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				accentTint = accentColor;
			}
		}
		else
		{
			accentTint = accentColor;
		}

		controlTint = accentTint;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			controlTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(accentTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(accentTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(accentTint);
		}
	}

	// Checks that external storage is mounted, that a playlist exists, that the index is valid and
	// that the item is not a live stream. Ringtones also need a phone radio. It then starts
	// SetRingtoneService with the item, the playlist folder and the sound type. Each failed check
	// shows its own long toast and stops.
	private void setSoundAs(int itemIndex, int soundType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;

				if(playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				else
				{
					item = null;
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// getSoundTypeName accepts only the three RingtoneManager types that reach
						// this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasCellPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String duration)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(duration);
		}
	}

	private static boolean handlesNowPlayingText()
	{
		return true;
	}

	// Makes trackIndex current, then starts playback only when the adapter has an item at that
	// index and the service is bound. It hands over the playlist, turns off auto-resume and sends
	// the PLAY action with TRACK_INDEX. If the binding is not yet connected it binds, and the
	// connection later refreshes the controls.
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if((((adapter != null) ? adapter.getItem(trackIndex) : null) != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updateControls take the title from the
			// service's now-playing text.
			trackTitleView = null;

			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	private void setCurrentTimeText(String position)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(position);
		}
	}

	// Returns false on every call. Its result is used as the auto-resume flag.
	private static boolean syncCache()
	{
		return false;
	}

	// Gives "audio_event".
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	// for any other value.
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch(soundType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(resId);
	}

	// statusText keeps the last title shown. It is saved across recreation and compared with
	// R.string.no_track to decide whether a track title is on screen.
	private void setTrackTitleText(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// Builds an empty playlist shell with the folder key, the saved modes and this class name as
	// id, and places it in the manager's current-playlist slot. It then asks the manager to fill
	// the shell from the resource arrays and save it. The PLAYLIST_EXPANDED broadcast delivers the
	// result, and progress shows meanwhile.
	private void expandPlaylist()
	{
		Intent intent = new Intent("lanlabex.exodus.app.Audio333554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio333554_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = PLAYLIST_FOLDER;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio333554_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_ASSETS);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	// Creates the adapter on first use, or gives the existing one the current playlist, and
	// scrolls to the row saved as "listIndex". With both a playlist and a service present, it runs
	// pending auto-play only if the service is stopped or paused on another playlist. For example,
	// autoPlayTrack 2 while this playlist is paused plays nothing, but the request is still
	// cleared.
	private void refreshAdapter()
	{
		// No point in updating a list that doesn't exist yet.
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio333554));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean isAudioItemPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isAudioItemPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					// No auto-play of either kind is pending, so nothing is left to clear.
					return;
				}

				boolean isAudioItemPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isAudioItemPlayingThisPlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// Named preferences, separate from getPreferences. Shuffle and repeat modes are stored here,
	// and list position and player state go to the activity's own preferences.
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("lanlabex.exodus.app.AudioActivity", Context.MODE_PRIVATE);
	}

	// Reads the saved name with OFF as the default. Enum.valueOf throws on a stored name that is
	// not a RepeatMode. The playlist and service fallbacks run only when no preferences object is
	// returned.
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();

		Playlist.RepeatMode repeatMode;

		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}

		if(repeatMode == null)
		{
			if(playlist != null)
			{
				return playlist.repeatMode;
			}

			if(audioService != null)
			{
				return audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	// Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();

		Playlist.ShuffleMode shuffleMode;

		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}

			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// Saves the first fully visible row, or 0 when no row is fully visible, together with the
	// playlist's player state and current index, to the activity's own preferences.
	private void savePlayerPreferences()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// The gate for most UI updates: the service exists and is playing a list with this activity's
	// playlist id.
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	// Before Android M there is no runtime check, so writing is treated as allowed.
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A song ringtone requires a phone radio.
	 *
	 * @return True if there is a phone radio or the telephony service is unavailable; false otherwise.
	 */
	private boolean hasCellPhoneRadio()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Expands the refresh item's action view as progress. If the menu is not built yet it sets
	// startProgressWhenReady, and onCreateOptionsMenu calls this again.
	private void showRefreshAction()
	{
		boolean pending;

		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// The menu isn't ready yet; show the progress once it is.
			pending = true;
		}

		startProgressWhenReady = pending;
	}

	// Sets the seek bar and time label back to zero, first looking up the seek bar if it is not
	// cached.
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	// Collapses the progress action view and drops any delayed request, so a later menu build does
	// not show progress again.
	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	// Looks up the seek bar again on each call because onStop clears it. When this playlist is
	// active, it sets the maximum to the duration, fills the times and title, starts the
	// one-second updater while playing, and installs a seek listener. Otherwise it disables the
	// bar, shows "0:00" for both times and R.string.no_track, stops the blink and redraws the
	// list.
	protected void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached, no status is known,
					// or the status is "no track", so text from now-playing broadcasts stays.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					String currentTime;
					int seekPosition = audioService.getCurrentPosition();
					if(seekPosition != -1)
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
					// A duration of -1 means unknown and is shown as "0:00".
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							// Dragging moves the time label every time, but it seeks the service
							// only while it plays this activity's list.
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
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
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	// The manager reads the list from its static slot, so setCurrentPlaylist must run before
	// startService. The manager reports with a PLAYLIST_SAVED broadcast.
	private void savePlaylist()
	{
		Intent intent = new Intent("lanlabex.exodus.app.Audio333554.PlaylistManager.action.SAVE", null, this, Audio333554_PlaylistManager.class);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_ASSETS);
		Audio333554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink()
	{
		if(titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	// Skipped while the time view is not cached. Otherwise the blink stops and the label is left
	// visible.
	private void stopTitleBlink()
	{
		if((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Negative indexes, meaning no row, are ignored.
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if(trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Each entry's group id names the action: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
	// share. The item id holds the track index, which onContextItemSelected reads back. The
	// ringtone entry appears only on devices with a phone radio.
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex)
	{
		if((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed && hasCellPhoneRadio())
			{
				contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed)
			{
				contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed)
			{
				contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed)
			{
				contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio333554_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Called on return from the write-settings screen. If writing is now allowed and a request is
	// pending, it continues to the storage permission step; otherwise the request is dropped.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == ACTIVITY_WRITE_SETTINGS_REQUEST_CODE)
		{
			if(canWriteSettings())
			{
				// Permission to write system settings was granted; continue with the pending request.
				if((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					requestStoragePermissionForSound(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Play hands the playlist to the service and plays the current index, or 0 when there is no
	// playlist. Pause and stop send service actions. Previous and next go to the service only
	// while this playlist is active; otherwise they move only the local current index and redraw
	// the list.
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
				case R.id.play:
				{
					if(audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev:
				{
					if(isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if(isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
					// indicator.
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					switch(repeatMode)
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
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items carry the track index as their item id and the action as their group id, as
		// added in onCreateTrackMenu. An id of -1 has no track and goes to the base class.
		int position = item.getItemId();
		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Info shows the progress dialog for the chosen item. Its preparation in onPrepareDialog
		// starts the fetch.
		if(groupId == 6)
		{
			// Show the track info dialog.
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_PENDING_REQUEST);
				}
			}
			return true;
		}

		switch(groupId)
		{
			// Sound entries first need permission to write system settings and then external
			// storage. Each step's callback goes on to the next, and setSoundAs runs last.
			case 1:
			{
				if(ringtoneAllowed)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionForSound(REQUEST_CODE_USE_AS_RINGTONE, position);
						return true;
					}
					requestWriteSettingsForSound(REQUEST_CODE_USE_AS_RINGTONE, position);
					return true;
				}
				break;
			}
			case 2:
			{
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionForSound(REQUEST_CODE_USE_AS_NOTIFICATION_SOUND, position);
						return true;
					}
					requestWriteSettingsForSound(REQUEST_CODE_USE_AS_NOTIFICATION_SOUND, position);
					return true;
				}
				break;
			}
			case 3:
			{
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionForSound(REQUEST_CODE_USE_AS_ALARM_SOUND, position);
						return true;
					}
					requestWriteSettingsForSound(REQUEST_CODE_USE_AS_ALARM_SOUND, position);
					return true;
				}
				break;
			}
			case 4:
			{
				if(shareAllowed)
				{
					Intent shareIntent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// describeNowPlaying wraps its text in R.string.listening_to, so
							// shareText here includes that wording.
							String shareText = describeNowPlaying(audioItem);
							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					if(shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// Download and then play: builds a PLAY intent with the track index, player type,
			// playlist id, manager prefix, title and a PendingIntent that reloads the playlist. It
			// wraps that in a PendingIntent and hands it to the cache download as the autoplay
			// intent. Each PendingIntent gets its own request code from RequestCodes.next().
			case 11:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent playIntent = new Intent("lanlabex.exodus.app.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", position);
						playIntent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null)
						{
							playIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_MANAGER_PREFIX", Audio333554_PlaylistManager.getActionPrefix());

						if((trackTitle != null) && !trackTitle.isEmpty())
						{
							playIntent.putExtra("lanlabex.exodus.app.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio333554_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME_ASSETS);
						playIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingIntent != null)
						{
							// With the cache service connected it is called directly. Otherwise
							// the service is started with a DOWNLOAD intent carrying the same uri
							// and autoplay data.
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("lanlabex.exodus.app.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", true);
								downloadIntent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			// Queues a download with no autoplay, for cacheable tracks that are not live streams.
			case 12:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", audioItem.uri);
						intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Cancelling needs a connected cache service. Without one this falls through to the
			// final return.
			case 13:
			{
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Both ids just play the track.
			case 14:
			case 15:
			{
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause, and stop below, act only on the track the service is playing from this
			// playlist, and turn off auto-resume first.
			case 16:
			{
				if((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			case 17:
			{
				if((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			// Restart: for the current track it seeks to 0 and clears the saved cache progress.
			// For any other track it only clears progress, which needs the cache service.
			case 18:
			{
				if((audioService != null) && (playlist != null))
				{
					boolean updated = false;

					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Also restart the player.
						audioService.seekTo(0);

						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						updated = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						updated = true;
					}

					if(updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("lanlabex.exodus.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Known group ids whose conditions failed, such as a disabled sound type, end here and
		// still report the item as handled.
		return true;
	}

	// Inflates the control stub, wires the buttons and list, restores saved dialog and status
	// fields, and reads any auto-play track. It then picks the playlist source. With the manager
	// idle, an expandable list is loaded through a broadcast and any other list is built from
	// resources at once. With the manager busy, the activity waits for its broadcast and shows
	// progress while it expands.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio333554_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with the id from its own root.
			musicControls.setInflatedId(View.NO_ID);

			if(musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later code calls recyclerView.getAdapter() without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean restoredTrackInfo;

		if(savedInstanceState != null)
		{
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a fetch was running. restoredTrackInfo then makes
			// loadPlaylist pass 0 instead of a day.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
			{
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if(!Audio333554_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is computed only when the manager is idle. A busy manager keeps the
			// restored value unless there is no saved state.
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES, TRACK_FILES_RES);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				// The playlist will be set when the broadcast is received.
				loadPlaylist((!showingTrackInfo && !restoredTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// The list is static, so it is built in place with the saved modes and this class
				// name as id, which the id-matching checks against the service compare.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = PLAYLIST_FOLDER;
				builder = builder.fromResources(this, TRACK_FILES_RES, TRACK_TITLES_RES, TRACK_DESCRIPTIONS_RES, TRACK_TYPES_RES);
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
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES, TRACK_FILES_RES);
				needRefreshAction = playlistExpandable;
			}

			if(Audio333554_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet, so the colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	// The info dialog inflates audio_track_info, and OK or cancel clears showingTrackInfo. The
	// progress dialog is indeterminate; cancelling it stops the fetch and removes the dialog, so
	// the next showDialog builds it afresh.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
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
			case DIALOG_PENDING_REQUEST:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_PENDING_REQUEST);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	// Pins the share item to the toolbar when shareVisible is set and removes it otherwise. The
	// refresh item stays only when needRefreshAction is true, and any delayed progress starts
	// here. The base class's three-argument method builds the rest of the menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady)
			{
				showRefreshAction();
			}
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
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Stops the fetch and the blinker and drops the service reference, so posted runnables and
	// receivers that run afterwards see a null service.
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		titleBlinker.stop();

		super.onDestroy();
	}

	// Refresh saves the list position and re-expands the playlist. Share uses the service's
	// now-playing text, plus the uri of a remote item, and falls back to the playlist's current
	// item, then to the app name.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				savePlayerPreferences();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.share:
			{
				String content = "";

				if((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						content = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if((audioItem != null) && audioItem.isRemote())
					{
						if(content.length() > 0)
						{
							content = content + " ";
						}

						content = content + audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					content = describeNowPlaying(playlist.getCurrentItem());
				}

				String shareText = (content.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : content;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle items return false, so the item also reaches the base class after
				// the mode is set.
				result = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			default:
			{
				result = false;
				break;
			}
		}

		if(!result)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	// Saves the list position and player state whenever the activity leaves the foreground.
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlayerPreferences();

		retainingInstance = false;
	}

	// For the info dialog, each section of artist, album, year, stream info and description is
	// shown with its heading and rule only when its text is non-empty. For the progress dialog, it
	// chooses the fetch: live streams use InfoFetchTask unless their uri matches lastBadHtml,
	// assets use AssetMetadataTask on an opened file descriptor, and other items use
	// UrlMetadataTask.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View sectionView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				sectionView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.VISIBLE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posting waits until the view is laid out, so scrollTo can reach the
							// saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(sectionView != null)
					{
						sectionView.setVisibility(View.GONE);
					}
					if(lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_PENDING_REQUEST)
		{
			final AudioItem audioItem = pendingItem;
			if(audioItem != null)
			{
				if(audioItem.type.isLiveStream())
				{
					// Skip streams whose metadata page recently failed.
					if(hasNewTrackHtml(audioItem.uri))
					{
						pendingItem = audioItem;

						InfoFetchTask task = new InfoFetchTask(new Audio333554_StreamInfoListener(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}

					// A stream equal to lastBadHtml shows the dialog with empty info and is not
					// fetched.
					showTrackInfo(audioItem, TrackInfo.empty());
					return;
				}

				pendingItem = audioItem;

				MetadataCallback listener = new Audio333554_MetadataCallback(this, audioItem);

				if(audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;

					try
					{
						String source = audioItem.uri;
						// While the list still loads after recreation, the manager's copy gives the folder.
						Playlist folderOwner = (playlist != null) ? playlist : Audio333554_PlaylistManager.getCurrentPlaylist();
						String folder = (folderOwner != null) ? folderOwner.folder : null;
						// Folder "music" with uri "a.mp3" opens "music/a.mp3". A null or empty
						// folder opens the uri as given.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + source : source;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch(IOException ex)
					{
						// The asset cannot be opened. The task is dropped and the fallback is
						// posted, so the dialog still appears without metadata.
						ex.printStackTrace();

						trackInfoTask = null;
						pendingItem = null;

						if(handler != null)
						{
							handler.post(new Audio333554_TrackInfoFallback(this, audioItem));
						}
						return;
					}
				}

				UrlMetadataTask task = new UrlMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}

			if(handler != null)
			{
				// Preparing with no pending item posts an error toast.
				handler.post(new Audio333554_TrackInfoErrorToast(this));
			}
		}
	}

	// Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	// opens.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;

				switch(repeatMode)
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

				MenuItem modeItem = subMenu.findItem(id);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// A granted sound permission runs setSoundAs with the stored item index, and a denial does
	// nothing. The pending pair is cleared afterwards in every case, including codes handled by
	// the base class.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_CODE_USE_AS_RINGTONE:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_USE_AS_NOTIFICATION_SOUND:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_USE_AS_ALARM_SOUND:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// For manager-backed lists it refreshes the ad and reads the manager's saved status. EXPANDED
	// expands again, and SAVED reloads with a one-day maximum age.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio333554_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Set when the activity is kept across a configuration change and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// The keys mirror the reads in onCreate. The dialog scroll offset is read only while the info
	// dialog is showing.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null)
			{
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// Reads the player type, binds with the START action unless a bind is already outstanding, and
	// registers receivers for player, ringtone and manager broadcasts. updateControls then shows
	// the disabled state until the connection arrives.
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("lanlabex.exodus.app.audio.action.START", null, this, AudioService.class);
			intent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The manager list is saved on each stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio333554_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind is outstanding too, because bindService was called in that case.
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With the cached views cleared, a progressUpdater still posted finds no seek bar and does
		// not reschedule.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	// A mutedColor of -1 means no muted colour, so the control background stays unchanged.
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int accentColor)
	{
		if(mutedColor != -1)
		{
			toolbarColor = mutedColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Deliberately does not call super.
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"lanlabex.exodus.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// LOADED and EXPANDED adopt the manager's playlist with the saved modes, sync it to the
	// service, redraw the list and update the indicators; LOADED also saves the list and refreshes
	// the controls. NOT_LOADED falls back to expanding from resources. An ERROR with status
	// ERROR_EXPANDING hides the progress.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean updateServicePlaylist = true;

			if("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service's list is replaced later only if the service exists and has no list
				// or a list matching the activity's previous playlist, read before playlist is
				// reassigned below.
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					updateServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio333554_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();

					if(updateServicePlaylist)
					{
						// updateServicePlaylist is true only when audioService is non-null, so
						// this call cannot see a null service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					shouldRefreshControls();
					updateControls();
					isProgressTracked();

					if((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}

					syncCache();
				}
				return;
			}

			if("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if("lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					updateServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio333554_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if(updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					syncCache();
				}

				// Expansion is over, whether or not a playlist arrived, so the progress is hidden.
				hideRefreshAction();
				return;
			}

			if(!"lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "lanlabex.exodus.app.Audio333554.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusValue = intent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS");
				if(playlistStatusValue != null)
				{
					// Enum.valueOf throws on a status name that is not a PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);

					switch(playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							return;
						}
						default:
						{
							return;
						}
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
			syncCache();
		}
	}

	// Handles player broadcasts only while the service plays this activity's list. STATE_CHANGED
	// sets the buttons, blink and title for each state and redraws the list, POSITION_CHANGED
	// moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as
	// the title.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Don't process anything if this playlist is not the one in use.
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("lanlabex.exodus.app.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateValue = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
				intent.getIntExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, because Enum.valueOf throws on
				// null or an unknown name.
				switch(AudioService.PlaybackState.valueOf(playerStateValue))
				{
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// On stop a track title is cleared, but a "no track" status stays.
						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Playing:
					{
						shouldRefreshControls();
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					default:
					{
						break;
					}
				}

				// Update the item colors to indicate the status.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if("lanlabex.exodus.app.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing extra counts as position 0.
					int position = intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
					return;
				}

				isProgressTracked();
				return;
			}

			if("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				handlesNowPlayingText();

				String text = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
				if((text != null) && (text.length() != 0))
				{
					// When stopped, clear a real track title but keep status texts like "No track".
					if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					// Empty or missing text shows R.string.no_track.
					text = getString(R.string.no_track);
				}

				setTrackTitleText(text);
				return;
			}

			if(!"lanlabex.exodus.app.broadcast.TRACK_CHANGED".equals(action)
				&& "lanlabex.exodus.app.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
				if(text != null)
				{
					setTrackTitleText(text);
				}
			}
		}
	}

	// Runs in the background to bring cache item states in line with the playlist and the player;
	// activity must be set before execute. For each downloaded item, it clears the saved flag when
	// the file is gone or caching is not allowed, and marks a DOWNLOADED item saved or resets it
	// to NONE. It queues QUEUED items again and turns stale PLAYING or STREAMING marks into
	// STOPPED. The service's current item gets STREAMING, PLAYING or PAUSED.
	final class CacheSyncTask extends AsyncTask
	{
		Audio333554 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean cacheChanged = false;

			if((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean storageReady = NetworkUtils.isCachingAllowed();
				boolean connected = NetworkUtils.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean isPlayingActivityPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, an empty item stands in, so the isSameAs
					// checks below compare against it.
					AudioItem serviceItem = isPlayingActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					cacheChanged = false;

					for(int index = 0; (index < itemCount) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if(item != null)
						{
							String path = item.uri;
							boolean isServiceItem = item.isSameAs(serviceItem);

							if(activity.audioCacheService.isDownloaded(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);

								if(cacheItem.saved)
								{
									// The item should be saved but its content is missing; clear the saved flag.
									if(!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemSaved(path, false);
										cacheChanged = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(path, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are sent again only when auto-downloading is
								// enabled, and only for cacheable tracks that are not live
								// streams.
								if(connected && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!isPlayingActivityPlaylist || !isServiceItem))
								{
									// The audio service is not playing this item; reset its status.
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							if(isPlayingActivityPlaylist && isServiceItem)
							{
								CacheItem.CacheState newState;

								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										// A current item that is neither playing nor paused keeps
										// its cache state.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(path, newState);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the saved flag and DOWNLOADED state are fixed, and the
					// playing marks are left as they are.
					int itemCount = activity.playlist.size();
					cacheChanged = false;

					for(int index = 0; (index < itemCount) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if(item != null)
						{
							String path = item.uri;

							if(activity.audioCacheService.isDownloaded(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);

								if(cacheItem.saved)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemSaved(path, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(path, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
								}

								cacheChanged = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// true when any cache item was changed. onPostExecute uses it to decide whether to
			// redraw the list.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if(!isCancelled() && cacheChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
