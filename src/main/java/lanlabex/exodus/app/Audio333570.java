/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and drives the play, pause, seek, shuffle and repeat controls. The playlist is built
 * at once from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded in the
 * background by Audio333570_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioService broadcasts state, position and title changes, and
 * AudioServiceReceiver applies them only while the service's playlist matches this screen's.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so broadcasts arrive only while the activity is started. Shuffle and repeat choices
 * persist in SharedPreferences and are applied to every playlist the screen receives.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio333570 extends AndromoActivity implements View.OnClickListener,
															PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * serviceBound is set once onServiceConnected runs. serviceBinding is set as soon as
	 * bindService is called, and only onStop clears it. Together they keep onStart from binding
	 * twice and let onStop unbind whenever a bind was requested, even before the connection
	 * callback arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the refresh action only while the options menu keeps it. It is null before the menu is
	 * created and when needRefreshAction removes the item.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	private Playlist playlist;
	/**
	 * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
	 * the share actions use it as the fallback text.
	 */
	private int appNameId = -1;

	/**
	 * True when the playlist comes through the playlist manager instead of being built directly.
	 * onRestart and onStop act on it, and it survives recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True means a refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu must start it. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * These flags gate both the entries onCreateTrackMenu adds and the matching actions in
	 * onContextItemSelected. shareMenuEnabled governs only the share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The Handler is created with the activity, so it posts to the thread that built the activity.
	 * showTrackInfo and the metadata fallbacks use it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A track index taken from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed
	 * once, by onServiceConnected or refreshPlaylistView, whichever first has both a playlist and
	 * the service.
	 */
	private int autoPlayTrackIndex = -1;
	private int iconColor = -536870913;
	/**
	 * onCreate clears it. When true, track 0 starts once both the service and the playlist exist,
	 * and the flag is then cleared so it plays only once.
	 */
	private boolean startPlaybackPending;
	/**
	 * The running cache reconciliation task, if any. onStop cancels it so it stops touching the
	 * fields after the screen is stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Sets a track as a sound once storage permission is held. Type 1, 2 or 3 means ringtone,
	 * notification or alarm, and that same number doubles as the permission request code, which is
	 * why onRequestPermissionsResult switches on 1 to 3. The type and index are stored first so
	 * the rationale dialog and the permission callback can act on them later.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		String message;
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				message = getString(R.string.file_save_permission_request);
				// One listener serves both dialog buttons. Only the positive button goes on to the
				// system permission request, and it uses the stored type as the request code. Any
				// other button drops the pending request.
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio333570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing the dialog with back or an outside touch counts as a refusal, so
					// the pending request is dropped here as well.
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio333570.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The menu numbers differ from the RingtoneManager constants. For example, type 3
			// becomes RingtoneManager.TYPE_ALARM, which the comment in getSoundTypeName gives as
			// 4. setTrackAsSound and getSoundTypeName expect the RingtoneManager value.
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is done at once, so the pending pair is reset and a later permission
			// callback cannot replay it.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is younger than
	 * maxAgeMillisecs. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the second answer leads to expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAgeMillisecs) {
		Intent intent = new Intent("lanlabex.exodus.app.Audio333570.PlaylistManager.action.LOAD", null, this, Audio333570_PlaylistManager.class);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333570_playlist.json");
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * metadataTask is the lookup now running for the track info dialog. pendingTrackItem is the
	 * item being looked up; it is saved under "GettingTrackInfo" so the lookup can restart after
	 * recreation.
	 */
	private TrackInfoTask metadataTask;
	private AudioItem pendingTrackItem;

	/**
	 * Fills the fields that onPrepareDialog shows. Info counts as absent when it is null or the
	 * very object that TrackInfo.empty() returns. With a song title, the title becomes the item
	 * title, two line separators and the song title. For example, "Morning Show" and "Song A" give
	 * "Morning Show\n\nSong A" where the separator is "\n". Artist, album and year are always
	 * cleared, so those rows are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcast = "";
		if (info != null && info != TrackInfo.empty()) {
			String s = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + s + s + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines from the info counters, one per string resource: online or offline
			// from a nonzero status, current and unique listeners, peak listeners, maximum
			// listeners, and bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + s +
					getString(R.string.metadata_max_listeners, info.maxListeners) + s +
					getString(R.string.metadata_bitrate, info.bitrate
			);
		} else {
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, so a cancel on the progress dialog no longer finds
	 * a task. The dialog work is posted to the handler. The progress dialog is removed before the
	 * info dialog opens, and the scroll resets so a new track's description starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable () {
				public final void run() {
					removeDialog(GET_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * These static helpers let other classes in the package reset one instance's lookup state
	 * without touching its fields directly.
	 */
	static void clearTrackInfoTask(Audio333570 a) { a.metadataTask = null; }

	static void resetTrackInfoScroll(Audio333570 a) { a.trackInfoScrollY = 0; }

	static void clearPendingItem(Audio333570 a) { a.pendingTrackItem = null; }

	/**
	 * Compared with a live stream's URI in isTrackInfoChanged. When they are equal, the network
	 * lookup is skipped and empty info is shown. It is volatile because it may be written off the
	 * main thread, and it is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open. OK or cancel clears it. It is restored in
	 * onCreate, where it also counts as a lookup in progress.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The vertical scroll of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
	 * restores it by posting a scrollTo after layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private static ActivityHelper parentChecker = new ActivityHelper();

	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int 			TRACK_INFO_DIALOG_ID = 2;
	static final int 			GET_TRACK_INFO_PROGRESS = 3;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"lanlabex.exodus.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Both are -1 when nothing is pending. The two permission paths set them together, and they
	 * are cleared together when a request finishes, is declined or is cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It stays
	 * apart from the codes 1 to 3 used for storage permission requests.
	 */
	private static final int WRITE_SETTINGS = 50;

	/**
	 * Handles results from the playlist manager service. Loaded and expanded lists get the saved
	 * shuffle and repeat preferences, go to the service and adapter, and update the indicators.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Worked out before the playlist field is replaced, so it compares the service's list
			// with the list shown until now. A service with no playlist also counts, and it is
			// handed the new list below.
			boolean playerIsPlaying = false;
			if (audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.matches(playlist)) {
					playerIsPlaying = true;
				}
			}
			// A cached list was loaded. It is written back through savePlaylist, and if the
			// service is paused on it, the blinking time display starts again.
			if ("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist list = Audio333570_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					savePlaylist();
					if (playerIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable cached list was found, so the manager is asked to rebuild it from the
				// resources.
				expandPlaylist();
			} else if ("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist list = Audio333570_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					if (playerIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name. Only an expanding error needs a UI change,
				// which is ending the refresh animation started by expandPlaylist.
				String statusName = intent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls. Broadcasts are dropped unless the service
	 * is playing this screen's playlist, so playback started elsewhere leaves these controls
	 * alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("lanlabex.exodus.app.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
				intent.getIntExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// While a track prepares, the pause button shows and the progress resets to
					// zero. This runs before any position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping clears the title unless it already shows the "no track" text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// A paused player is shown by blinking the current time through the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so they show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("lanlabex.exodus.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text becomes the "no track" string. A nonempty text is
				// blanked when the service is stopped and the title is not already "no track".
				String text = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("lanlabex.exodus.app.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("lanlabex.exodus.app.broadcast.ERROR".equals(action)) {
				// Errors take the place of the title text. A broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Reconciles the cache state of each playlist item with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// The two flags come from NetworkUtils.isCachingAllowed and
				// NetworkUtils.isAutoDownloadEnabled. The first gates the file checks and the
				// second gates re-queuing.
				boolean storageReadable = NetworkUtils.isCachingAllowed();
				boolean storageWritable = NetworkUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item, so isSameAs always has an object to compare with.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled for each item, so the cancel(true) in onStop
					// ends it between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A saved entry whose file is gone, or whose storage may not be
								// used, loses its saved mark. A finished download that is not yet
								// marked saved becomes saved if its file exists, and is reset to
								// NONE if it does not.
								if (cacheItem.saved) {
									if (!(storageReadable && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemSaved(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued entry is queued again only when auto download is on and
								// the item is cacheable and not a live stream.
								if (storageWritable && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the player is neither, the
							// continue leaves the entry as it is.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service there is no play state to follow, so only the
					// saved and downloaded reconciliation runs.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									if (storageReadable && cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemSaved(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Toast statusToast = null;

	/**
	 * Colors the control bar. A color of -1 means the color is taken from the toolbar theme, as
	 * the contrast of its background. tintColor, used for shuffle and repeat when they are off,
	 * comes from the theme background and iconColor. If the theme attribute resolves to 0,
	 * iconColor keeps its previous value and tintColor equals it.
	 */
	private void applyToolbarTheme(int color) {
		int toolbarTheme;
		if (color == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		tintColor = iconColor;
		// The color variable is reused here, first for the toolbar theme resource id and then for
		// that theme's background color.
		color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (color != 0) {
			color = ThemeUtils.getBackgroundColor(this, color);
			tintColor = ThemeUtils.getSecondaryColor(color, iconColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		play = findViewById(R.id.pause);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		title = findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		shuffle = findViewById(R.id.indicator_repeat);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		title = findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(iconColor);
		}
	}

	/**
	 * Null or empty messages are ignored. One Toast object is created lazily and reused, and only
	 * its text changes for each message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Here type is a RingtoneManager constant. The checks run in order: external storage mounted,
	 * playlist present, index valid, not a live stream, and a ringtone only on a device with
	 * telephony. When they all pass, SetRingtoneService gets the item, the playlist folder and the
	 * type. Its outcome is broadcast as RINGTONE_SET or ERROR.
	 */
	private void setTrackAsSound(int track, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(track)) {
					item = this.playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, the controls are refreshed first. Then the playlists are reconciled: a service
	 * with an empty list gets this one, a service already on the same list has its list object
	 * adopted here and by the adapter so index and state stay shared, and a service on a different
	 * list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection(){
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(current)) {
					playlist = current;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}
				// The intent's auto-play track takes priority over startPlaybackPending. Both are
				// cleared after use so playback starts only once per screen launch.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the file "audio_cache.dat" first, and then it
	 * receives this screen's own cache file name through mergeAndDelete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection(){
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio333570_cache.dat");
		}
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Builds the share text. With a title, any artist, album and year are added in parentheses.
	 * For example, title "Blue", artist "Ann" and year "1999" with no album give "Blue (Ann,
	 * 1999)". A remote item then gets a space and its URI appended. Without a title, the URI alone
	 * is used. The result is always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				nowPlaying = title;
				if (item.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * False for a null URL and for the URL stored in lastBadHtml. onPrepareDialog uses it to
	 * decide whether a live stream lookup is worth running.
	 */
	private boolean isTrackInfoChanged(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * False without a bound cache service or with a blank name. Otherwise getItemPath resolves the
	 * name and the file's existence is checked on disk, which is why CacheSyncTask calls it off
	 * the main thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Write-settings access cannot be asked for with requestPermissions, so the OK button opens
	 * the system screen for this package. The result returns to onActivityResult under
	 * WRITE_SETTINGS, and the stored type and index then continue to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		final String message;
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:lanlabex.exodus.app"));
						startActivityForResult(intent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
		});
	}

	// Keeps the current track of a newly loaded playlist in line with what the service is playing
	private void setPlaylistFromManager(Playlist list) {
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkConsistency();
				if (!current.isIdentical(playlist)) {
					if (!current.matches(list)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = list.indexOf(item);
							if (index == -1) {
								index = list.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	private int tintColor = -536870913;

	/**
	 * Shuffle on uses the full icon color. Off, and any other mode, uses the dimmer tintColor and
	 * resets the icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		switch (mode) {
			case SHUFFLE:
				color = iconColor;
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffles this screen's list, then the service's list. The service's list is reshuffled only
	 * if its order differs from this one, so when both fields hold the same object it is not
	 * shuffled twice. The mode is stored under PLAYLIST_MODE with commit, which writes
	 * synchronously, so getShuffleModePref reads the new value at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist list;
		Playlist current = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		list = current;
		if (list != null) {
			list.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !list.hasSameOrder(playlist))
					list.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon. OFF and unknown modes show the plain repeat icon in
	 * tintColor, and active modes use iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {
			return;
		}
		switch (mode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter((ThemeUtils.resolveColor(this, R.attr.colorPrimary)));
				color = iconColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
		}
		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The order is service, screen playlist, indicator, then the REPEAT_MODE preference. The click
	 * handler and getRepeatModePref read that preference back on the next toggle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause stays visible. A playing state counts only when the service is
	 * on this screen's playlist. The buttons are looked up again if they were not found earlier.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null){
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request in refreshAnimating so onCreateOptionsMenu starts it later; the flag therefore stays
	 * false when the animation starts at once.
	 */
	private void startRefreshAnimation() {
		boolean pending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			pending = true;
		}
		refreshAnimating = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private PlaylistLoader trackInfoLoader;

	/**
	 * The seek bar is looked up on each call because onStop sets it to null. When the service
	 * plays this playlist and has a track, the bar's maximum is the duration, the position and
	 * both time labels are filled in, and progressUpdater is scheduled 1000 ms ahead while
	 * playing. Otherwise the bar is disabled, zeroed and shows "no track".
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					String currentTime;
					String totalTime;
					seekBar.setMax(duration);
					// The title is taken from the service only when there is no title view yet or
					// it shows nothing or "no track", so an error or other text shown earlier
					// stays in place.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The duration variable is reused for the current position. A value of -1 from
					// the service means unknown and is shown as "0:00".
					duration = audioService.getCurrentPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						currentTime = TimeFormat.format(duration);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					duration = audioService.getDuration();
					totalTime = (duration != -1) ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while the service plays this
				// playlist. The time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The common gate for the receivers and controls. It is false when the service or the playlist
	 * is missing, or when their lists do not match.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText mirrors the title shown on screen. It is saved across recreation and compared
	 * with the "no track" string in several places to decide whether the title may be replaced.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Each run flips the current time label between visible and invisible. The Blinker decides
	 * when it runs.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}});

	/**
	 * Refreshes the seek bar and current time, then schedules itself again 1000 ms later only
	 * while the service is playing, so the updates stop after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Makes the time label visible again after stopping, so a blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lowercases "Audio" and adds "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio333570_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The result code is ignored. Write access is checked again directly, and if it was given
	 * while a request was pending, setSoundWithPermission continues with the storage permission
	 * step. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			int index;
			// Play hands this screen's playlist to the service, then starts the play action at the
			// list's current index, or 0 without a list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", index);
					intent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// Previous and next go through the service when it plays this playlist. Otherwise
				// they only move this list's selection and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the stored preference, not the playlist field, so it agrees
				// with what getShuffleModePref gives everywhere else.
				if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// each new mode.
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		String msg;
		AudioItem item;
		int id = menuItem.getItemId();
		int requestId;
		boolean match;
		Intent intent;
		PendingIntent playIntent;
		Intent downloadBroadcastIntent;
		Intent broadcastIntent;
		int type;

		// Menu items come from onCreateTrackMenu. The group id picks the action and the item id
		// is the track index, so the id is never a resource id. An id of -1 has no track and goes
		// to the superclass.
		if (id != -1) {
			type = menuItem.getGroupId();
			switch (type) {
				// A sound needs two grants in turn: write-settings access, then storage
				// permission. A track without write access first goes to the settings screen.
				case 1: // ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					return true;
				case 2: // notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					return true;
				case 3: // alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					return true;
				// With no share text, the app name fills the listening_to format. A missing
				// playlist or item shows a toast and starts no share.
				case 4: // share
					if (shareEnabled) {
						Intent i = null;
						if (playlist != null) {
							item = playlist.getItem(id);
							if (item != null) {
								msg = buildNowPlayingText(item);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
							return true;
						}
					}
					return true;
				// Only the item is stored here. showDialog then calls onPrepareDialog for the
				// progress dialog, and that starts the metadata lookup.
				case 6: // track info
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							item.type.isLiveStream();
							pendingTrackItem = item;
							showDialog(GET_TRACK_INFO_PROGRESS);
						}
					}
					return true;
				// Stop and pause act only when the chosen index is the current track of the
				// playlist the service is playing, so the menu cannot stop another list.
				case 17: // stop
					if (audioService != null && playlist != null) {
						if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							msg = audioService.getStopAction();
							intent = new Intent(msg, null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 16: // pause
					if (audioService != null && playlist != null) {
						if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							msg = audioService.getPauseAction();
							intent = new Intent(msg, null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					return true;
				// When the track is playing, it seeks back to 0 and its stored progress is
				// cleared. Otherwise only the stored progress is cleared, which needs the cache
				// service. The rows redraw when either path applied.
				case 18: // reset
					match = false;
					if (audioService != null && playlist != null) {
						if (!(match = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
								match = true;
							}
						} else {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
							}
							match = true;
						}
						if (match) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;

				// Play leaves the switch through break, so it reaches the analytics calls below
				// before returning true.
				case 14:
				case 15: // play
					playTrack(id);
					break;

				// A bound cache service queues the download directly. Without it,
				// AudioCacheService is started with the DOWNLOAD action and autoplay set to false.
				case 12: // download
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null && item.isCacheable()) {
							if (!item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(item.uri);
									return true;
								} else {
									downloadBroadcastIntent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadBroadcastIntent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
									downloadBroadcastIntent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
									startService(downloadBroadcastIntent);
									return true;
								}
							}
						}
					}
					return true;

				case 11: // download & play
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null && item.isCacheable()) {
							if (!item.type.isLiveStream()) {
								// The request code is taken before the playlist-load PendingIntent
								// draws its own, so the two PendingIntents never share a code.
								requestId = RequestCodes.next();
								Playlist list = this.playlist;
								msg = item.title;
								broadcastIntent = new Intent("lanlabex.exodus.app.audio.action.PLAY", null, this, AudioService.class);
								broadcastIntent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", id);
								broadcastIntent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
								if (list != null) {
									broadcastIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", list.id);
								}
								broadcastIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_MANAGER_PREFIX",
										Audio333570_PlaylistManager.getActionPrefix());
								if (msg != null && !msg.isEmpty()) {
									broadcastIntent.putExtra("lanlabex.exodus.app.extra.TITLE", msg);
								}
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(). PendingIntents whose request code and
								// intent filter match resolve to the same token, and with flags 0
								// the first extras are kept. A shared code could therefore deliver
								// another track's index or title.
								Intent loadIntent = Audio333570_PlaylistManager.createLoadIntent(this, "Audio333570_playlist.json");
								broadcastIntent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								// The play PendingIntent goes to the cache service. The fallback
								// intent marks autoplay and carries the same PendingIntent. A null
								// PendingIntent reports that the audio service could not be
								// started.
								playIntent = PendingIntent.getService(this, requestId, broadcastIntent, 0);
								if (playIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(item.uri, false, true, playIntent);
									} else {
										downloadBroadcastIntent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadBroadcastIntent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
										downloadBroadcastIntent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", true);
										downloadBroadcastIntent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT", playIntent);
										startService(downloadBroadcastIntent);
									}
									break;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					return true;

				case 13: // cancel download
					if (playlist != null) {
						if (audioCacheService != null) {
							item = playlist.getItem(id);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
								return true;
							}
						}
					}
					return true;

				case 19: // delete
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
								return true;
							} else {
								downloadBroadcastIntent = new Intent("lanlabex.exodus.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadBroadcastIntent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
								startService(downloadBroadcastIntent);
								return true;
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(menuItem);
			}
			// Reached only by the cases that break out of the switch: play, and download & play.
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The order matters: the control bar stub is inflated before the buttons are looked up, and
	 * the recycler view is set up before any playlist reaches refreshPlaylistView. Saved state is
	 * restored before choosing the cache age, and the theme is applied last, once the controls
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo = false;
		Intent intent = null;
		View foundView;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio333570_activity_title);
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own view id instead of taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			foundView = musicControls.inflate();
			if (foundView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		foundView = findViewById(R.id.prev);
		if (foundView != null) {
			foundView.setOnClickListener(this);
		}
		foundView = findViewById(R.id.next);
		if (foundView != null) {
			foundView.setOnClickListener(this);
		}
		foundView = findViewById(R.id.indicator_shuffle);
		if (foundView != null) {
			foundView.setOnClickListener(this);
		}
		foundView = findViewById(R.id.indicator_repeat);
		if (foundView != null) {
			foundView.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a lookup that was in progress, counts as getting track
			// info. That makes the cache load below use a maximum age of 0 instead of one day.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			// The extra defaults to -1, so an intent without it asks for no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// If the manager is already loading, for example after a rotation, no second load starts.
		// Only the flags and the refresh animation are restored, and the result arrives through
		// PlaylistManagerReceiver.
		if (!Audio333570_PlaylistManager.isLoading(this)) {
			// A playlist that is not expandable is built at once from the four resource arrays
			// with the stored shuffle and repeat modes. Its id is this class's name, and the same
			// id is used in expandPlaylist.
			if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Audio333570_track_types , R.array.Audio333570_track_files))) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio333570/playlist_811853_725917_333570";
				builder = builder.fromResources(this, R.array.Audio333570_track_files,
									   R.array.Audio333570_track_titles,
									   R.array.Audio333570_track_descriptions,
									   R.array.Audio333570_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModePref();
				builder.repeatMode = getRepeatModePref();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			} else {
				needRefreshAction = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, that is one day, or 0
				// when track info was being shown or fetched.
				loadPlaylistFromCache(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
			}
		} else {
			// On a fresh start there is no saved state to supply these flags, so they are computed
			// here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio333570_track_types, R.array.Audio333570_track_files);
			}
			if (Audio333570_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		foundView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout)foundView);

		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final android.support.v7.app.AlertDialog.Builder builder;
		switch(id) {
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = view;
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true).setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case GET_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog. If showTrackInfo already cleared the task, nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_PROGRESS);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		};

		return dialog;
	}

	/**
	 * The current index is set on the playlist before the service is told to play. The item comes
	 * from the adapter, and playback starts only when both the item and the service exist.
	 * trackTitleView is reset so the next title update looks the view up again. An unbound service
	 * is bound with the same play intent.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter)adapter).getItem(i);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", i);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onTrackSelected(int i) {
		// Negative positions, such as a row not bound to any track, are ignored.
		if (i < 0) return;
		playTrack(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id is the track index, which is how
	 * onContextItemSelected decodes them. Entries appear only for a valid index, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
		int group, title;
		String trackTitle;
		int trackId;
		AudioItem item;
		int trackIndex;

		if (playlist != null) {
			trackIndex = i;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
				if (item != null) {
					trackTitle = item.title;
					contextMenu.setHeaderTitle(trackTitle);
					trackId = R.string.audio_context_menu_track_info;
					group = 6;
					title = 0;
					contextMenu.add(group, trackIndex, title, trackId);
				} else {
					title = R.string.audio_context_menu_title;
					contextMenu.setHeaderTitle(title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					group = 1;
					title = 0;
					trackId = R.string.audio_context_menu_ringtone;
					contextMenu.add(group, trackIndex, title, trackId);
				}
				if (notificationSoundEnabled) {
					group = 2;
					title = 0;
					trackId = R.string.audio_context_menu_notification_sound;
					contextMenu.add(group, trackIndex, title, trackId);
				}
				if (alarmSoundEnabled) {
					group = 3;
					title = 0;
					trackId = R.string.audio_context_menu_alarm_sound;
					contextMenu.add(group, trackIndex, title, trackId);
				}
				if (shareEnabled) {
					group = 4;
					title = 0;
					trackId = R.string.audio_context_menu_share;
					contextMenu.add(group, trackIndex, title, trackId);
				}
			}
		}
	}

	/**
	 * Below API 23 the permission is granted at install, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a phone type of NONE counts as no telephony. A missing TelephonyManager is treated as
	 * telephony present.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts only RingtoneManager constants and throws for anything else, including the menu
	 * number 3 for alarm.
	 */
	private String getSoundTypeName(int type) {
		int textId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: //1
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION: //2
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM: //4
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item always shows as an action. Otherwise it is removed from
		// the menu.
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed is started now that the item is there.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View foundView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout)foundView);
	}

	/**
	 * Cancelling the lookup keeps its callback from touching a destroyed activity. The blinker is
	 * stopped for the same reason.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int id = menuItem.getItemId();
		String message;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (id) {
			case R.id.refresh:
				// The scroll position and player state are saved before the manager rebuilds the
				// list.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Share text comes from the service's now-playing text and, for a remote item, its
			// URI. Without a track, it comes from the playlist's current item. If it is still
			// empty, it uses the app name.
			case R.id.share:
				message = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.isRemote()) {
							if (message.length() > 0)
								message += " ";
							message += item.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(i);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle choices report handled as false, so after changing the mode they are
			// also passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			// Repeat choices need a playlist. Without one they fall through to the superclass as
			// unhandled.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
		};

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String message;

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its text is nonempty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							message = getString(R.string.track_has_no_title);
						} else {
							message = trackInfoTitle;
						}
						title.setText(message);
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is restored in a posted runnable, because scrollTo
								// has no effect before the new text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case GET_TRACK_INFO_PROGRESS:
				// Starts the lookup whenever the progress dialog is prepared. Live streams get a
				// network lookup unless their URL matches lastBadHtml. Assets are read from the
				// APK with openFd, and other items are looked up by URL. Each path stores its task
				// in metadataTask so a cancel can stop it.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isTrackInfoChanged(item.uri)) {
							pendingTrackItem = item;
							InfoFetchTask infoFetchTask = new InfoFetchTask(new Audio333570_StreamInfoListener(this, item));
							metadataTask = infoFetchTask;
							infoFetchTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						MetadataCallback callback = new Audio333570_MetadataCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							metadataTask = assetTask;
							try {
								String resource = item.uri;
								// While the list still loads after recreation, the manager's copy gives the folder.
								Playlist folderOwner = (playlist != null) ? playlist : Audio333570_PlaylistManager.getCurrentPlaylist();
								String folder = (folderOwner != null) ? folderOwner.folder : null;
								// For example, folder "tracks" and resource "a.mp3" give
								// "tracks/a.mp3". A null or empty folder leaves "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + resource : resource;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio333570_TrackInfoFallback(this, item));
								}
							}
						} else {
							UrlMetadataTask urlTask = new UrlMetadataTask(callback);
							metadataTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, for example when the dialog is restored without
					// one, an error toast is posted.
					if (handler != null) {
						handler.post(new Audio333570_TrackInfoErrorToast(this));
					}
				}
		};
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks follow the stored preferences, not the playlist. A repeat mode other
		// than the two named here marks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification and
		// alarm. The pending pair is cleared for every code, whether or not permission was
		// granted.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case 1:
				if (granted) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (granted) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (granted) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable screen, the manager's status decides what happens: EXPANDED
		// starts a new expansion, and SAVED reloads the cache with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio333570_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll position is read live from the dialog only while it is open. Otherwise the
		// last stored value is kept.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private String statusText;

	/**
	 * Binds the service unless a bind is already done or underway. Each receiver is registered
	 * only if it is not already registered, so a second onStart without onStop cannot register
	 * twice. The controls are then refreshed from whatever service state is known.
	 */
	@Override
	protected void onStart() {
		IntentFilter intentFilter;
		Intent streamIntent;
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			streamIntent = new Intent("lanlabex.exodus.app.audio.action.START", null, this, AudioService.class);
			streamIntent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
			bindService(streamIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
			intentFilter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
			intentFilter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
			intentFilter.addAction("lanlabex.exodus.app.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}


		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("lanlabex.exodus.app.Audio333570.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	private boolean			blinkVisible = false;

	/**
	 * Shuffle and repeat live in the app-wide preferences file from getAppPreferences. The scroll
	 * index, player state and current track go to this activity's getPreferences file.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	protected static final String LIST_INDEX = "listIndex";

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("lanlabex.exodus.app.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored enum name is parsed with valueOf. With nothing stored, "OFF" is used. The later
	 * fallbacks run only if no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same pattern as getRepeatModePref. An unset preference gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Seeds the manager with an empty playlist that carries the key, id and current modes. It then
	 * sends the four resource array ids and the file name, asking the manager to save once the
	 * list is expanded. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
	 * animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("lanlabex.exodus.app.Audio333570.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio333570_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio333570/playlist_811853_725917_333570";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.id = getClass().getName();
		Audio333570_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio333570_track_files);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio333570_track_titles);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio333570_track_descriptions);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio333570_track_types);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333570_playlist.json");
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls only hand it the new playlist, so the scroll
		// position and the listeners stay in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio333570));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the first visible row saved by savePlaybackState, with 0 as the default.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistIsPlaying = false;
				if (playlist.matches(audioService.getPlaylist())) {
					playlistIsPlaying = true;
				}
				// Since && binds tighter than ||, this reads: service stopped, or paused on a
				// different playlist. For example, a service paused on this same list does not
				// restart, but a stopped one does.
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (startPlaybackPending) {
				boolean playlistIsPlaying = false;
				if (playlist.matches(audioService.getPlaylist())) {
					playlistIsPlaying = true;
				}
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns without touching the flags.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * The list is handed over through the manager's static setter before the SAVE intent starts,
	 * so the service has it to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("lanlabex.exodus.app.Audio333570.PlaylistManager.action.SAVE", null, this,
				Audio333570_PlaylistManager.class);
		intent.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333570_playlist.json");
		Audio333570_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		int listIndex;
		SharedPreferences prefs;
		if (layoutManager != null) {
			// The first fully visible row is saved. When no row is fully visible the value is -1,
			// which becomes 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The save is skipped while the manager is busy, so it does not start a second job on
			// the same file.
			if (!Audio333570_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The unbind happens whether the bind finished or is still pending, and both flags are
		// reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped because updatePlaybackUi and setTrackTitle look them up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int toolbarColor) {
		// The toolbarColor parameter shadows the field: the field stores titleBarColor, while the
		// parameter goes to applyToolbarTheme, where -1 means the color is taken from the theme.
		if (titleBarColor != -1) {
			this.toolbarColor = titleBarColor;
			LinearLayout controlsBar = findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
