/*
 * Shows one audio playlist as a list with a control bar, and drives the bound AudioService by
 * sending it start-service intents for play, pause, stop, previous and next. When the playlist is
 * not expandable it is built at once from resource arrays; otherwise the playlist manager service
 * loads or expands it and answers through local broadcasts, which PlaylistManagerReceiver turns
 * into a new playlist, a list refresh and a service update. onStart binds the service and
 * registers the three receivers, and onStop saves, unbinds and unregisters them, so broadcasts
 * reach the activity only between the two calls. Shuffle and repeat modes are stored in a shared
 * preferences file and pushed to both the activity's playlist and the service's copy. Track
 * context menus open a track info dialog filled by background metadata tasks, and also offer
 * sharing, cache actions and ringtone setting behind write-settings and storage permission checks.
 */
package lanlabex.exodus.app;

import android.Manifest;
import android.app.Activity;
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

public class Audio333561 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean R = true;

	/**
	 * Cancelled with interruption and cleared in onStop whenever it is set, so a cache sync never
	 * reports into a stopped activity.
	 */
	private CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to start the refresh animation that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu replays it, and the flag is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it to true only
	 * for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays need the playlist manager to expand them; it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0 if the service is
	 * stopped or paused on another playlist; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Replaced by the manager's playlist on load and expand broadcasts, and by the service's own
	 * object when the two match at connection time, so both then see one shared list.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested turns true before
	 * bindService, so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private PlaylistLoader serviceStateListener;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Root view of the track info dialog (id 2); onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog; each field is saved to and restored from the instance
	 * bundle, and an empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Background metadata fetch behind the progress dialog (id 3); cancelled when that dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Item whose track info is being fetched; when it survives recreation, onCreate treats the
	 * fetch as pending and forces a playlist reload with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * A live stream whose uri equals this value skips the network fetch and gets empty info;
	 * volatile because it is read and written from different threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track position held while the
	 * user visits a permission screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;

	private int rotation = -1;
	/**
	 * Tints for control bar icons and text, kept until applyThemeColors replaces them from the
	 * toolbar theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Feature switches that decide which entries onCreateTrackMenu adds and which context actions
	 * onContextItemSelected performs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;
	/**
	 * Last text passed to setTrackTitle; saved in the bundle and compared against the no_track
	 * string to decide when the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Created with the activity, so posted runnables run on the main thread, where dialogs and
	 * views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once it has been consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * App name resource id, resolved once in onCreate; -1 means not yet resolved.
	 */
	int appNameId = -1;
	/**
	 * Reused by showToast so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static and therefore shared by all instances; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so it can still be null here;
			// each run flips the view between visible and invisible to make it blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// activity lifecycle ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay inside the app process; the same manager registers and unregisters
		// all three receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(lanlabex.exodus.app.R.string.Audio333561_activity_title);

		ViewStub stub;

		// Inflates the control bar into the stub; NO_ID lets the inflated root keep the id from
		// its own layout, which onToolbarSwatchReady later finds as music_controls.
		stub = (ViewStub) findViewById(lanlabex.exodus.app.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(lanlabex.exodus.app.R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state change; the other buttons only need listeners.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(lanlabex.exodus.app.R.id.recycler);
		// Rows do not change the list's own size, so the RecyclerView can skip relayout of its
		// parent when the adapter changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name resource as not yet resolved.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending = false;

		// Restores dialog, title and refresh flags; a non-null pendingItem means a track info
		// fetch was running when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Putting the saved title back at once avoids the bar showing blank until the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading or expanding, this decides how to obtain the
		// playlist; otherwise the running job will broadcast its result, and only flags and the
		// animation are restored.
		if (!Audio333561_PlaylistManager.isLoadingOrExpanding(this)) {

			// does the playlist need to be expanded?

			playlistExpandable = Playlist.isExpandable(this,
					lanlabex.exodus.app.R.array.Audio333561_track_types,
					lanlabex.exodus.app.R.array.Audio333561_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms; passed to the manager as the maximum age of
				// the stored playlist.
				long maxAge = 24 * 60 * 60 * 1000L;  // 1 day in milliseconds

				// always reload while track info is showing or being fetched
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				// The manager answers with PLAYLIST_LOADED, which installs the playlist, or
				// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
				loadPlaylistService(maxAge);

			} else {

				// Non-expandable playlists are built synchronously from the resource arrays using
				// the stored shuffle and repeat modes, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio333561/playlist_811853_725917_333561";
				builder = builder.fromResources(this, lanlabex.exodus.app.R.array.Audio333561_track_files,
						lanlabex.exodus.app.R.array.Audio333561_track_titles,
						lanlabex.exodus.app.R.array.Audio333561_track_descriptions,
						lanlabex.exodus.app.R.array.Audio333561_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshList();
			}

		} else {
			// With a saved bundle, the restored flags are kept; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						lanlabex.exodus.app.R.array.Audio333561_track_types,
						lanlabex.exodus.app.R.array.Audio333561_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu does not exist yet, so startRefreshAnimation only records the request in
			// refreshAnimating for onCreateOptionsMenu to replay.
			if (Audio333561_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(lanlabex.exodus.app.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the icon colors from the toolbar theme, since the
		// toolbar swatch is not known yet.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// start up and bind to service device

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("lanlabex.exodus.app.audio.action.START",
					null, this, AudioService.class);

			i.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);

			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so every start/stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
			filter.addAction("lanlabex.exodus.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On the first start the service is not yet connected, so this shows the stopped state;
		// after a restart it uses the service reference kept from before.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position, player state and current track before the activity may
		// be killed.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only saved while the dialog is open; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(lanlabex.exodus.app.R.id.scrollview);
			if (scrollView != null) {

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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(lanlabex.exodus.app.R.menu.audio_list_options_menu, menu);

		// decide if share menu item is visible or hidden
		if (shareMenuEnabled) {
			MenuItem mi = menu.findItem(lanlabex.exodus.app.R.id.share);

			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(lanlabex.exodus.app.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(lanlabex.exodus.app.R.id.share);
		}

		// decide if refresh menu item is visible or hidden
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(lanlabex.exodus.app.R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(lanlabex.exodus.app.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;

		// get "shuffle mode" submenu
		mi = menu.findItem(lanlabex.exodus.app.R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				int id = lanlabex.exodus.app.R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = lanlabex.exodus.app.R.id.shuffle_mode_off;
				}
				mi = sub.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		// get "repeat mode" submenu
		mi = menu.findItem(lanlabex.exodus.app.R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				int id = lanlabex.exodus.app.R.id.repeat_mode_off;

				Playlist.RepeatMode repeat = getRepeatMode();

				// Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
				switch (repeat) {
					default:
					case OFF:
						id = lanlabex.exodus.app.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = lanlabex.exodus.app.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = lanlabex.exodus.app.R.id.repeat_mode_all;
						break;
				}
				mi = sub.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode mode = null;
		Playlist.RepeatMode repeat = null;

		int id = item.getItemId();
		switch (id) {
			// Always answers with a "no current track" toast.
			case lanlabex.exodus.app.R.id.goto_current_track:
				Toast.makeText(this, lanlabex.exodus.app.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case lanlabex.exodus.app.R.id.refresh:
				// Saves the scroll and track state first, since expanding replaces the playlist
				// when the manager reports back.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Fall-through: the "off" case sets SEQUENTIAL and the null check below keeps it; "on"
			// finds mode null and picks SHUFFLE. handled stays false here, so the super class also
			// sees the item.
			case lanlabex.exodus.app.R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;  // don't "break"
			case lanlabex.exodus.app.R.id.shuffle_mode_on:
				if (mode == null) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				}
				setPlaylistMode(mode, null);
				break;

			// Fall-through chain: for repeat_mode_single, repeat is null at the first check and
			// becomes ONE_TRACK, and the second check leaves it alone; repeat_mode_all reaches
			// only the last check and gets ALL_TRACKS.
			case lanlabex.exodus.app.R.id.repeat_mode_off:
				repeat = Playlist.RepeatMode.OFF;
				// don't "break"
			case lanlabex.exodus.app.R.id.repeat_mode_single:
				if (repeat == null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
				}
				// don't "break"
			case lanlabex.exodus.app.R.id.repeat_mode_all:
				if (repeat == null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
				}
				// Without a playlist the mode is not applied and the item goes on to the super
				// class.
				if (playlist != null) {
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;

			case lanlabex.exodus.app.R.id.share:
				String text = "";
				// Prefers the service's now-playing text, plus the uri for remote items, for
				// example "listening to <title> <uri>"; without a track it describes the
				// playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(lanlabex.exodus.app.R.string.no_track))) {
						text = getString(lanlabex.exodus.app.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = describeTrack(playlist.getCurrentItem());
					}
				}

				// When nothing could be described, shares "listening to" with the app name
				// instead.
				if (text.length() == 0) {
					text = getString(lanlabex.exodus.app.R.string.listening_to,
							AppInfo.getAppName(this, appNameId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				handled = true;
				break;

			case lanlabex.exodus.app.R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is the track info dialog: each section's heading, divider line and text are
		// shown together when its value is non-empty and hidden together otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;

				tv = (TextView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(lanlabex.exodus.app.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(lanlabex.exodus.app.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(lanlabex.exodus.app.R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(lanlabex.exodus.app.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(lanlabex.exodus.app.R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(lanlabex.exodus.app.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(lanlabex.exodus.app.R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(lanlabex.exodus.app.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(lanlabex.exodus.app.R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(lanlabex.exodus.app.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(lanlabex.exodus.app.R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog's views have been laid
						// out; it restores the offset saved in the bundle or the 0 set by
						// showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(lanlabex.exodus.app.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 is the progress dialog; preparing it starts the fetch, so each
			// showDialog(3) launches a new task for pendingItem.
			final AudioItem item = pendingItem;

			if (item != null) {
				// A live stream whose uri differs from lastBadHtml is queried over the network;
				// otherwise empty info is shown at once without a task.
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.uri)) {
						pendingItem = item;
						final Audio333561_StreamInfoListener callback = new Audio333561_StreamInfoListener(this, item);
						final InfoFetchTask task = new InfoFetchTask(callback);
						currentTask = task;

						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo.empty());   // empty shoutcast track info
					}
				} else {
					pendingItem = item;
					Audio333561_MetadataCallback metadataCallback = new Audio333561_MetadataCallback(this, item);
					// Bundled assets are read through a file descriptor, while any other item is
					// read from its uri.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
						currentTask = task;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and uri "track1.mp3" open "audio/track1.mp3"; a null or
							// empty folder opens the uri as it is.
							// While the list still loads after recreation, the manager's copy gives the folder.
							Playlist folderOwner = (playlist != null) ? playlist : Audio333561_PlaylistManager.getPlaylist();
							String dir = (folderOwner != null) ? folderOwner.folder : null;
							if (dir != null && !"".equals(dir)) {
								path = dir + "/" + path;
							}

							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							//~ various file errors
							e.printStackTrace();

							// Opening the asset failed, so the task state is cleared and the
							// fallback runnable posted to the main thread shows the dialog without
							// metadata.
							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio333561_TrackInfoFallback(this, item));
							}
						}
					} else {
						UrlMetadataTask task = new UrlMetadataTask(metadataCallback);
						currentTask = task;

						task.execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to fetch, so an error toast is posted instead.
				if (handler != null) {
					handler.post(new Audio333561_TrackInfoErrorToast(this));
				}
			}
		}
	}

	private void loadPlaylistService(long maxAge) {
		// The manager receives the file name and the maximum age; onCreate passes 0 when track
		// info was open so the playlist is reloaded.
		Intent load = new Intent("lanlabex.exodus.app.Audio333561.PlaylistManager.action.LOAD", null, this,
				Audio333561_PlaylistManager.class);
		load.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333561_playlist.json");
		load.putExtra("lanlabex.exodus.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button code; the cancel
		// listener covers back presses and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Builds the share text: title with album, year and genre in parentheses when present, then
	 * the uri for remote items. For example title "Song", album "A", year "1999", no genre gives
	 * "Song (A, 1999)"; only year and genre give "Song (1999, Jazz)"; no title falls back to the
	 * uri alone.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String year = item.year;
				String genre = item.genre;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				if (hasAlbum || hasYear || hasGenre) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
						if (hasGenre) {
							name += ", " + genre;
						}
					} else if (hasYear) {
						name += year;
						if (hasGenre) {
							name += ", " + genre;
						}
					} else if (hasGenre) {
						name += genre;
					}
					name += ")";
				}
				text = name;

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				name = item.uri;
				if (name != null && name.length() > 0) {
					text = item.uri;
				}
			}
		}
		// A null item or one with neither title nor uri still returns the listening_to format
		// applied to empty text.
		return getString(lanlabex.exodus.app.R.string.listening_to, text);
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, pos, 0, lanlabex.exodus.app.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(lanlabex.exodus.app.R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony as well as the feature switch.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, pos, 0, lanlabex.exodus.app.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, pos, 0, lanlabex.exodus.app.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, pos, 0, lanlabex.exodus.app.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, pos, 0, lanlabex.exodus.app.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(lanlabex.exodus.app.R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(lanlabex.exodus.app.R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(lanlabex.exodus.app.R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setTrackTitle(String text) {
		// Records the text in statusText even when the view cannot be found, so it is still saved
		// and compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(lanlabex.exodus.app.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(lanlabex.exodus.app.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(lanlabex.exodus.app.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * True only when the bound service is playing a playlist that matches this one; most broadcast
	 * and UI handling depends on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause only while playing this playlist, play
		// otherwise.
		boolean play = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(lanlabex.exodus.app.R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaybackUi() {
		// Looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(lanlabex.exodus.app.R.id.seekbar);
		if (seekBar != null) {
			// Interactive only while the service plays this playlist; otherwise the bar is reset
			// to a stopped, "no track" state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when none is shown
					// yet or it still reads "no track", so an error message set by a broadcast is
					// kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(lanlabex.exodus.app.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					// -1 from the service means the position is unknown, so the bar and the time
					// show the start.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					pos = audioService.getDuration();
					setTotalTime((pos != -1) ? TimeFormat.format(pos) : "0:00");

					// Starts the once-a-second progressUpdater chain, which reschedules itself
					// while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time label still follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(lanlabex.exodus.app.R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist unless the manager is already saving or expanding, which
		// would write the file anyway.
		if (playlistExpandable) {
			if (!Audio333561_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind when connected or still connecting. Resetting serviceBindRequested lets the next
		// onStart bind again.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next lookups find the views again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels the running metadata fetch so it does not report into a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// The reference is dropped only here; onStop and onServiceDisconnected keep it.
		audioService = null;
		blinker.stop();

		super.onDestroy();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(lanlabex.exodus.app.R.string.Audio333561_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(lanlabex.exodus.app.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style to decide whether the up action
		// can reach a parent.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status repeats the expansion, and
		// SAVED reloads from the file if it is more than a day old; any other status leaves the
		// list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio333561_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(24 * 60 * 60 * 1000L);  // reload only if > 24 hours
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Retries the ad into the same content layout used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(lanlabex.exodus.app.R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change until the next
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(lanlabex.exodus.app.R.layout.audio_main);
	}

	// result of the write settings screen ---------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used to open the system write-settings screen; when the user
		// granted access, the remembered ringtone request resumes, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrack != -1) {
					saveWithPermission(pendingRequestCode, pendingTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	//~ implementation of OnClickListener
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and starts from the beginning of
			// the playlist's current track, or index 0 without a playlist.
			if (id == lanlabex.exodus.app.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					i.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					i.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == lanlabex.exodus.app.R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == lanlabex.exodus.app.R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == lanlabex.exodus.app.R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local cursor moves and the list is redrawn to show the new current row.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(i);

				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, lanlabex.exodus.app.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == lanlabex.exodus.app.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);

				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, lanlabex.exodus.app.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == lanlabex.exodus.app.R.id.indicator_shuffle) {
				// TOGGLE
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					// shuffle is now on!
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(lanlabex.exodus.app.R.string.audio_shuffle_is_on));
				} else { // SHUFFLE

					// shuffle is now off!
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(lanlabex.exodus.app.R.string.audio_shuffle_is_off));
				}

			} else if (id == lanlabex.exodus.app.R.id.indicator_repeat) {
				// ROTATE
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each step with
				// a toast.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(lanlabex.exodus.app.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(lanlabex.exodus.app.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(lanlabex.exodus.app.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as -1 for a row that is no longer in the list, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id holds the track position set in onCreateTrackMenu; -1 leaves the item to the
		// super class.
		int pos = menuItem.getItemId();
		if (pos != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 (track info) is handled in the else branch below; all other groups are
			// dispatched here.
			if (groupId != 6) {
				AudioItem item;
				Intent i = null;
				switch (groupId) {
					case 1:
						// Ringtone, notification and alarm entries first need write-settings
						// access; without it the request is remembered and the user is asked, and
						// saveWithPermission then handles the storage permission.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(1, pos);
							} else {
								requestWriteSettingsPermission(1, pos);
							}
							return true;
						}
						// When a feature is switched off, break reaches the final return true, so
						// the item is still consumed.
						break;

					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(2, pos);
							} else {
								requestWriteSettingsPermission(2, pos);
							}
							return true;
						}
						break;

					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								saveWithPermission(3, pos);
							} else {
								requestWriteSettingsPermission(3, pos);
							}
							return true;
						}
						break;

					case 4:
						if (shareEnabled) {
							if (playlist != null) {
								item = playlist.getItem(pos);
								if (item != null) {

									String text = describeTrack(item);

									if (text.length() == 0) {
										text = getString(lanlabex.exodus.app.R.string.listening_to,
												AppInfo.getAppName(this, appNameId));
									}
									i = new Intent(Intent.ACTION_SEND);
									i.setType("text/plain");
									i.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, lanlabex.exodus.app.R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, lanlabex.exodus.app.R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}

							if (i != null) {
								startActivity(i);
								return true;
							}
						}
						break;

					default:
						switch (groupId) {
							case 11: {
								// play in background, downloading to the cache first
								if (playlist != null) {
									item = playlist.getItem(pos);
									if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

										int id = RequestCodes.next();

										Playlist p = playlist;
										String title = item.title;
										Intent intent = new Intent("lanlabex.exodus.app.audio.action.PLAY",
												null, this, AudioService.class);
										intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", pos);
										intent.putExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);

										if (p != null) {
											intent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", p.id);
										}
										intent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_MANAGER_PREFIX",
												Audio333561_PlaylistManager.getPrefix());

										if (title != null && !title.isEmpty()) {
											intent.putExtra("lanlabex.exodus.app.extra.TITLE", title);
										}

										Intent loadIntent = Audio333561_PlaylistManager.createLoadIntent(this,
												"Audio333561_playlist.json");
										intent.putExtra("lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

										PendingIntent pi = PendingIntent.getService(this, id, intent, 0);
										if (pi != null) {
											// A bound cache service is called directly; otherwise
											// the download is started through a DOWNLOAD intent
											// carrying the same autoplay PendingIntent.
											if (audioCacheService != null) {
												audioCacheService.download(item.uri, false, true,
														pi);
											} else {
												Intent download = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
												download.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
												download.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", true);
												download.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT", pi);
												startService(download);
											}
											break;
										}
										Toast.makeText(this, lanlabex.exodus.app.R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								return true;
							}

							// Group 12 queues a download without autoplay, using the bound service
							// when available and a DOWNLOAD intent otherwise.
							case 12: {
								if (playlist != null) {
									item = playlist.getItem(pos);
									if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.queueDownload(item.uri);
											return true;
										}
										Intent intent = new Intent("lanlabex.exodus.app.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
										intent.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								return true;
							}

							// Group 13 queues a download only when the cache service is bound.
							case 13: {
								if (playlist != null && audioCacheService != null) {
									item = playlist.getItem(pos);
									if (item != null) {
										audioCacheService.queueDownload(item.uri);
										return true;
									}
								}
								return true;
							}

							case 14:
							case 15:
								playTrack(pos);
								break;

							// Groups 16 and 17 pause or stop only when the chosen row is the
							// current track of the playlist the service plays; other rows are
							// consumed without effect.
							case 16: {
								if (audioService != null && playlist != null
										&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);

									Intent intent = new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								return true;
							}

							case 17: {
								if (audioService != null && playlist != null
										&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
									audioService.startPosition = 0;
									audioService.setAutoResume(false);

									Intent intent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								return true;
							}

							// Group 18 rewinds: the playing track seeks to 0, and the cache
							// service's stored progress for the row is reset to 0, after which the
							// list is redrawn.
							case 18: {
								if (audioService != null && playlist != null) {
									boolean changed = false;
									if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
										audioService.startPosition = 0;
										audioService.setAutoResume(false);
										audioService.seekTo(0);

										if (audioCacheService != null) {
											audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
										}
										changed = true;

									} else if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
										changed = true;
									}

									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								return true;
							}

							// Group 19 deletes the cached copy of the row's track, through the
							// bound service or a DELETE intent.
							case 19: {
								if (playlist != null) {
									item = playlist.getItem(pos);
									if (item != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteItem(item.uri);
											return true;
										}
										Intent intent = new Intent("lanlabex.exodus.app.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", item.uri);
										startService(intent);
										return true;
									}
								}
								return true;
							}

							default:
								return super.onContextItemSelected(menuItem);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (playlist != null) {
				// Track info: the item becomes pendingItem and showDialog(3) makes onPrepareDialog
				// start the fetch.
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Hands an empty playlist shell with the stored key, modes and id to the manager, then asks it
	 * to expand the resource arrays and save the result under the playlist file name. The answer
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the animation
	 * started here.
	 */
	private void expandPlaylist() {

		Intent expand = new Intent(
				"lanlabex.exodus.app.Audio333561.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio333561_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio333561/playlist_811853_725917_333561";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio333561_PlaylistManager.setPlaylist(builder.build());

		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILES_RES_ID",
				lanlabex.exodus.app.R.array.Audio333561_track_files);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TITLES_RES_ID",
				lanlabex.exodus.app.R.array.Audio333561_track_titles);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				lanlabex.exodus.app.R.array.Audio333561_track_descriptions);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				lanlabex.exodus.app.R.array.Audio333561_track_types);
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333561_playlist.json");
		expand.putExtra("lanlabex.exodus.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, lanlabex.exodus.app.R.layout.audio_list_row_audio333561));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the first visible row saved by savePlaybackState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean samePlaylist = false;

			// Autoplay starts only when the service is stopped, or paused on another playlist. For
			// example, autoPlayTrack 3 while the service is paused on this same playlist plays
			// nothing, yet autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						!samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						!samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending; without a connected service the same decision is made in
				// onServiceConnected.
				return;
			}
			autoPlayPending = false;
		}
	}

	// =================================================================================================================

	private void playTrack(int pos) {
		if (playlist != null) {
			// Moves the playlist cursor first so the adapter and the service agree on the current
			// track.
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;
		// Needs both a row and a service; the service gets the playlist, starts at position 0 and
		// does not auto-resume an older position.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent i = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			i.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", pos);
			startService(i);
			// Cleared so the next setTrackTitle looks up the view again.
			trackTitleView = null;

			// Without a live binding the play intent is also used to bind, and onServiceConnected
			// then refreshes the UI; with one, the UI is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(i, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// may be killed.
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file, separate from the activity-private file used for scroll and track
	 * state, holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("lanlabex.exodus.app.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf either returns a constant or throws for an unknown stored name, so the
			// fallbacks below apply only when no preferences object is available.
			result = Playlist.RepeatMode.valueOf(mode);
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(mode);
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

	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// The mode goes to the service, the activity's playlist, the indicator and the stored
		// preferences, so all of them agree afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to shuffle reorders the local list at once; switching back to sequential
			// only changes the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				// The service's list is reshuffled only when hasSameOrder reports it differs from
				// the local order, so an order it already shares is not scrambled again.
				if (playlist != null && serviceList.hasSameOrder(playlist)) {
					reshuffle = false;
				}
				if (reshuffle) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Hands a freshly loaded playlist p to the service while keeping its place. Both callers
	 * assign p to playlist first, so the identity test compares the service's list with p itself.
	 */
	private void expandPlaylistCallback(Playlist p) {
		if (audioService != null && p != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.checkConsistency();
				if (!serviceList.isIdentical(playlist)) {
					// The service is playing some other playlist, so p is not handed over.
					if (!serviceList.matches(p)) {
						//~ the loaded playlist is not the playlist being played
						return;
					}

					// The service's index is reused when it still points at the service's current
					// item; otherwise the current item is searched in p, first as an item and then
					// by uri, and -1 means not found.
					int track = serviceList.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(serviceList.getItem(track),
							audioService.getCurrentItem())) {
						// current track has changed
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							track = p.indexOf(currentItem);
							if (track == -1) {
								track = p.indexOf(currentItem.uri);
							}
						} else {
							track = -1;
						}
					}

					if (p.isValidIndex(track)) {
						p.setCurrentIndex(track);
					}
				}

				// p also takes over the service's playback state before it replaces the service's
				// playlist.
				p.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(p);
			audioService.startPosition = 0;
		}
	}

	private void savePlaylist() {
		Intent save = new Intent("lanlabex.exodus.app.Audio333561.PlaylistManager.action.SAVE", null, this,
				Audio333561_PlaylistManager.class);
		save.putExtra("lanlabex.exodus.app.PlaylistManager.extra.FILENAME", "Audio333561_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the SAVE intent
		// is sent.
		Audio333561_PlaylistManager.setPlaylist(playlist);
		startService(save);
	}

	private void startRefreshAnimation() {
		// Expanding the action view shows the animated refresh item; without a menu item the
		// request is kept in refreshAnimating for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageView v = (ImageView) findViewById(lanlabex.exodus.app.R.id.indicator_shuffle);
		if (v != null) {
			int color;
			// SHUFFLE keeps the current icon and uses the primary tint; SEQUENTIAL and any other
			// mode use the shuffle icon with the secondary tint. SRC_IN paints the tint over the
			// icon's opaque pixels only.
			switch (mode) {
				case SEQUENTIAL:
					v.setImageDrawable(getResources().
							getDrawable(lanlabex.exodus.app.R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					v.setImageDrawable(getResources().
							getDrawable(lanlabex.exodus.app.R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView v = (ImageView) findViewById(lanlabex.exodus.app.R.id.indicator_repeat);
		if (v != null) {
			int color = secondaryColor;
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
			// the primary tint; OFF uses the secondary tint.
			switch (mode) {
				case OFF:
					v.setImageDrawable(getResources().
							getDrawable(lanlabex.exodus.app.R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().
							getDrawable(lanlabex.exodus.app.R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().
							getDrawable(lanlabex.exodus.app.R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.resolveColor(this, lanlabex.exodus.app.R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					v.setImageDrawable(getResources().
							getDrawable(lanlabex.exodus.app.R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void stopBlinking() {
		// The blinker may have left the time hidden, so it is made visible again after stopping.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setRingtone(int pos, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and telephony for the ringtone type; each failure shows a toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(lanlabex.exodus.app.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, lanlabex.exodus.app.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder its asset path is
					// relative to, and the RingtoneManager type; it reports back through
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					Toast.makeText(this, lanlabex.exodus.app.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, lanlabex.exodus.app.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(lanlabex.exodus.app.R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettingsPermission(final int requestCode,
												final int pos) {
		// The pair is kept so onActivityResult can resume the save after the settings screen
		// returns.
		pendingRequestCode = requestCode;
		pendingTrack = pos;

		showConfirmDialog(getString(lanlabex.exodus.app.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							// OK opens the system write-settings screen for this package with
							// request code 50; any other button, or cancelling, drops the pending
							// request.
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:lanlabex.exodus.app"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrack = -1;
					}
				});
	}

	private void saveWithPermission(final int requestCode,
									final int pos) {
		// Recorded first because the permission result callback does not carry the track position.
		pendingRequestCode = requestCode;
		pendingTrack = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is sent only after the user confirms, using the
			// pending request code so onRequestPermissionsResult maps it back to a ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(lanlabex.exodus.app.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio333561.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission already granted: 1, 2 and 3 map to ringtone, notification and alarm, and the
		// pending pair is then cleared.
		switch (requestCode) {
			case 1:
				setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// Request codes 1 to 3 match the ringtone types; the position comes from pendingTrack, and
		// the pending pair is cleared whether or not the permission was granted.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrack = -1;
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; a null url yields false, so a
	 * live stream without a uri gets empty info.
	 */
	private boolean hasChangedHtml(String url) {
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/*package*/ void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		// Called by the metadata callbacks, possibly off the main thread; state is cleared here,
		// and the dialog work is posted to the main thread.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);

					String shoutcast = "";

					// Only a non-empty result adds stream details; the empty marker is compared by
					// reference with the instance returned by TrackInfo.empty(). A song title is
					// appended after a blank line, as "<item title>, newline, newline, <song
					// title>".
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String line = System.getProperty("line.separator");
						if ((trackInfo.getSongTitle().length() > 0)) {
							trackInfoTitle = item.title +
									line + line + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = getString(trackInfo.status != 0 ?
								lanlabex.exodus.app.R.string.metadata_status_online :
								lanlabex.exodus.app.R.string.metadata_status_offline) + line;
						shoutcast += getString(lanlabex.exodus.app.R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners) + line;
						shoutcast += getString(lanlabex.exodus.app.R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + line;
						shoutcast += getString(lanlabex.exodus.app.R.string.metadata_max_listeners,
								trackInfo.maxListeners) + line;
						shoutcast += getString(lanlabex.exodus.app.R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first call makes onCreateDialog build the dialog, and onPrepareDialog
					// fills it from the fields set above.
					showDialog(2);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static helpers that let other classes in the package reset a given activity's fetch state.
	 */
	static void clearTrackInfoTask(Audio333561 a) { a.currentTask = null; }

	static void resetTrackInfoScroll(Audio333561 a) { a.trackInfoScrollY = 0; }

	static void clearPendingItem(Audio333561 a) { a.pendingItem = null; }

	/*package*/ class MetadataCallback implements Runnable {
		private Activity activity;
		private AudioItem item;

		MetadataCallback(Activity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			((Audio333561.this)).showTrackInfo(item, TrackInfo.empty());
		}
	}

	/*package*/ class LiveInfoCallback implements Runnable {
		private Activity activity;
		private AudioItem item;

		LiveInfoCallback(Activity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			((Audio333561.this)).showTrackInfo(item, TrackInfo.empty());
		}
	}

	/*package*/ class IoErrorCallback implements Runnable {
		private Activity activity;
		private AudioItem item;

		IoErrorCallback(Activity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			((Audio333561.this)).showTrackInfo(item, TrackInfo.empty());
		}
	}

	/*package*/ class PendingTrackCallback implements Runnable {
		private Activity activity;

		PendingTrackCallback(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			Toast.makeText(this.activity, lanlabex.exodus.app.R.string.failed_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once and reused, so new text replaces the message already on
			// screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
			// onSaveInstanceState; OK and cancel both clear showingTrackInfo.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(lanlabex.exodus.app.R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			// Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch,
			// clears the pending item and removes the dialog so the next showDialog(3) builds it
			// anew.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(lanlabex.exodus.app.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int itemBackgroundColor) {
		// -1 means no primary color was found; otherwise it becomes the control bar background,
		// and the icon colors are then recomputed.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout bar = (LinearLayout) findViewById(lanlabex.exodus.app.R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(itemBackgroundColor);
	}

	private void applyThemeColors(int itemBackgroundColor) {
		// With -1 the primary tint contrasts with the toolbar background; otherwise the given
		// color is used. Without a toolbar theme attribute the primary color stays unchanged.
		if (itemBackgroundColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, lanlabex.exodus.app.R.attr.toolbar_theme);
			if (attr != 0) {
				int background = ThemeUtils.getBackgroundColor(this, attr);
				itemBackgroundColor = ThemeUtils.getContrastColor(background);
				primaryColor = itemBackgroundColor;
			}
		} else {
			primaryColor = itemBackgroundColor;
		}

		// The secondary tint defaults to the primary tint and is derived from the toolbar
		// background when the theme attribute resolves.
		secondaryColor = primaryColor;
		int attr = ThemeUtils.resolveResourceId(this, lanlabex.exodus.app.R.attr.toolbar_theme);
		if (attr != 0) {
			int background = ThemeUtils.getBackgroundColor(this, attr);
			itemBackgroundColor = ThemeUtils.getSecondaryColor(background, primaryColor);
			secondaryColor = itemBackgroundColor;
		}

		// Play, pause, previous, next, title and times use the primary color; the shuffle and
		// repeat indicators use the secondary color.
		ImageView img = (ImageView) findViewById(lanlabex.exodus.app.R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(lanlabex.exodus.app.R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(lanlabex.exodus.app.R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(lanlabex.exodus.app.R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		img = (ImageView) findViewById(lanlabex.exodus.app.R.id.prev);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(lanlabex.exodus.app.R.id.next);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(lanlabex.exodus.app.R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(lanlabex.exodus.app.R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(lanlabex.exodus.app.R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is this app's ServiceBinder, which holds a reference to the service
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				// A service paused on this playlist starts the blinking time at once.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that matches this one is adopted, so the activity and
				// the service share one object; a missing or empty service list is replaced by the
				// activity's playlist.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// update playlist adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Pending autoplay runs here once a service exists; the track index takes priority
				// over autoPlayPending, and both are then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the stored modes only once the service is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service is switched to the shared cache file, and the
			// entries of this playlist's own cache file are merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio333561_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The listener is dropped together with the connection.
			serviceStateListener = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a different playlist are ignored, so this screen only follows its
			// own playback.
			if (!isPlayingCurrentPlaylist()) {

				return;
			}

			if ("lanlabex.exodus.app.broadcast.STATE_CHANGED".equals(action)) {

				String extraState = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
				intent.getIntExtra("lanlabex.exodus.app.extra.PLAYER_TYPE", 0);

				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
				switch (state) {
					// Stopped resets the bar and blanks the title unless it already reads "no
					// track"; Preparing shows the now-playing text with the pause button; Playing
					// refreshes everything, which also restarts the progress chain; Paused starts
					// blinking the time.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(lanlabex.exodus.app.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(lanlabex.exodus.app.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Rows show per-track play state, so the list is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("lanlabex.exodus.app.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates are applied only while the seek bar reference is set, which
				// onStop clears.
				if (seekBar != null) {
					int position = intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}

			} else if ("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; while the service is stopped and the title shows
				// something else, the title is blanked instead of showing stale text.
				if (text == null || text.length() == 0) {
					text = getString(lanlabex.exodus.app.R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(lanlabex.exodus.app.R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);

			} else if ("lanlabex.exodus.app.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("lanlabex.exodus.app.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
				if (message != null) {

					// The error message replaces the track title.
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("lanlabex.exodus.app.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the new playlist afterwards only when it exists and either has
				// no playlist or one matching the activity's playlist before the replacement
				// below.
				boolean setPlaylistAfter = true;
				if (audioService == null) {
					setPlaylistAfter = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && !serviceList.matches(playlist)) {
						setPlaylistAfter = false;
					}
				}

				// The stored shuffle and repeat modes override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

				Playlist p = Audio333561_PlaylistManager.getPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					expandPlaylistCallback(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded playlist back through the manager.
					savePlaylist();

					// cause initial track to be reloaded
					if (setPlaylistAfter) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}

			} else if ("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so it is built by expanding the resource
				// arrays.
				expandPlaylist();

			} else if ("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except that no savePlaylist follows, since the expand
				// request was sent with SAVE_AFTER_EXPANDING set, and the refresh animation is
				// stopped.
				boolean setPlaylistAfter = true;
				if (audioService == null) {
					setPlaylistAfter = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null && !serviceList.matches(playlist)) {
						setPlaylistAfter = false;
					}
				}

				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

				Playlist p = Audio333561_PlaylistManager.getPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					expandPlaylistCallback(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// cause initial track to be reloaded
					if (setPlaylistAfter) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();

			} else if ("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("lanlabex.exodus.app.Audio333561.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name says which job failed; only an expanding failure stops the
				// refresh animation.
				String failure = intent.getStringExtra("lanlabex.exodus.app.PlaylistManager.extra.STATUS");
				if (failure != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(failure);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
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
	 * Called once a second while playing; it posts itself again only while the service still
	 * plays, so pausing or stopping ends the chain. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's records with files on disk and with the current playback, and
	 * redraws the list when anything changed. The activity field must be set before execute,
	 * because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio333561 activity;

		@Override
		protected final void onPostExecute(Object result) {  // main thread
			Boolean changed = (Boolean) result;

			// A cancelled task does not touch the list.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {  // background thread
			boolean changed = false;

			// Needs both a playlist and a connected cache service; otherwise the result is false
			// and nothing changes.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean doCache = NetworkUtils.isCachingAllowed();

				boolean doAutoDownload = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean fromService = activity.playlist.matches(
							activity.audioService.getPlaylist());

					// When the service plays a different playlist, no row is treated as current.
					AudioItem currentItem = (fromService) ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					String url;
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;

							boolean isCurrentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(url)) {  // url exists in cache?
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A saved entry loses its saved flag when its file is missing or
								// caching is not allowed; for example, with caching disallowed
								// every saved entry is unmarked.
								if (cacheItem.saved) {

									// remove from cache if file doesn't exist
									boolean fileExists = false;
									if (doCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null) {
										String filename = cacheItem.fileName;
										if (filename.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(filename)).exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemSaved(url,
												false);
										changed = true;
									}

								} else {

									// An unsaved entry in DOWNLOADED state becomes saved when its
									// file exists; otherwise it goes back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (doCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null) {
											String filename = cacheItem.fileName;
											if (filename.length() > 0 &&
													new File(activity.audioCacheService.getItemPath(filename)).exists()) {
												fileExists = true;
											}
										}

										if (fileExists) {
											activity.audioCacheService.setItemSaved(url,
													true);
										} else {
											activity.audioCacheService.setItemStatus(url,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// download queued items
								if (doAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}

								// ensure that only current track is marked as playing
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {

									// Only the service's current track may stay PLAYING or
									// STREAMING; every other such entry is set to STOPPED.
									if (!fromService || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused.
							if (fromService) {
								if (isCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(url,
													CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemStatus(url,
													CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {  // audio service not running

					// Without a service, only the on-disk checks run; no play states are changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url)) {  // url exists in cache?
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.saved) {

									// remove from cache if file doesn't exist
									boolean fileExists = false;
									if (doCache &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null) {
										String filename = cacheItem.fileName;
										if (filename.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(filename)).exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemSaved(url,
												false);
										changed = true;
									}

								} else {

									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (doCache &&
												activity.audioCacheService != null &&
												cacheItem.fileName != null) {
											String filename = cacheItem.fileName;
											if (filename.length() > 0 &&
													new File(activity.audioCacheService.getItemPath(filename)).exists()) {
												fileExists = true;
											}
										}

										if (fileExists) {
											activity.audioCacheService.setItemSaved(url,
													true);
										} else {
											activity.audioCacheService.setItemStatus(url,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxes the flag for onPostExecute, which unboxes it without a null check.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {  // main thread
		}
	}
}
