/*
 * Plays one playlist's tracks through a single MediaPlayer. Start intents drive play, pause, stop,
 * previous and next, and bound screens reach the service through ServiceBinder. Each track gets a
 * fresh player that is prepared asynchronously: onPrepared starts it, onCompletion asks the
 * playlist for the next index, and errors stop playback with an error broadcast. Every state
 * change is copied into the playlist's playerState and broadcast with the player type. A PLAY for
 * another playlist fires the caller's load PendingIntent and waits; the list then arrives through
 * static hooks that post to the main looper.
 */
package lanlabex.exodus.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it for its state and send it
 * intents for play, pause, stop, previous and next; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "lanlabex.exodus.app.audio.action.PLAY";
	private static final String ACTION_PAUSE = "lanlabex.exodus.app.audio.action.PAUSE";
	private static final String ACTION_STOP = "lanlabex.exodus.app.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "lanlabex.exodus.app.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "lanlabex.exodus.app.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "lanlabex.exodus.app.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "lanlabex.exodus.app.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "lanlabex.exodus.app.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "lanlabex.exodus.app.broadcast.ERROR";

	private static final String EXTRA_STATE = "lanlabex.exodus.app.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "lanlabex.exodus.app.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "lanlabex.exodus.app.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "lanlabex.exodus.app.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "lanlabex.exodus.app.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "lanlabex.exodus.app.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "lanlabex.exodus.app.extra.PLAYLIST_ID";
	/**
	 * Carries a PendingIntent that asks a playlist manager to load the requested list.
	 */
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT";

	// The playlist managers report from their worker threads; the running service takes their lists on the main thread.
	private static volatile AudioService runningService;

	// Start offset in ms for the next track that is prepared.
	int startPosition;

	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private AudioItem track;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from each action intent that carries it, kept otherwise, and echoed in every state
	 * broadcast.
	 */
	private int playerType;
	/**
	 * The id of the playlist a PLAY waits for, or null when no PLAY is waiting.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	// ============================================================================================

	static void onPlaylistLoaded(Playlist loaded) {
		// May be called from any thread; the work is moved to the main thread.
		takeFromManager(loaded);
	}

	static void onPlaylistExpanded(Playlist expanded) {
		takeFromManager(expanded);
	}

	private static void takeFromManager(final Playlist list) {
		// Posting to the main looper runs takePlaylist on the same thread as onStartCommand and
		// the MediaPlayer callbacks. runningService is read when the task runs, so a list that
		// arrives after onDestroy is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service != null) {
					service.takePlaylist(list);
				}
			}
		});
	}

	// A list matching the one in use replaces it when it holds the current track, which keeps its place. A list a
	// PLAY request waits for is taken and played.
	private void takePlaylist(Playlist list) {
		if (list == null) {
			return;
		}
		if (list.id != null && list.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = list;
			play(pendingTrackIndex);
		} else if (playlist != null && playlist != list && playlist.matches(list)) {
			// With a track loaded, the new list must contain it. For example, a track at index 3
			// in the old list found at 5 in the new one moves the cursor to 5. If the track is
			// missing (-1), the list is not taken.
			int index = (track != null) ? list.indexOf(track) : list.getCurrentIndex();
			if (track == null || index != -1) {
				list.setCurrentIndex(index);
				// Carries the current player state over so the replacing list reports the same
				// state.
				list.playerState = state;
				playlist = list;
			}
		}
	}

	// ============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Lets the static hooks reach this instance.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before release so that takes already posted do nothing.
		runningService = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against a null intent.
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			// Only intents with an action update playerType; a missing extra keeps the previous
			// value.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			moveTo(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			moveTo(playlist.getCurrentIndex());
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	// A PLAY for another playlist than the one in use first asks its manager to load that list; a newer PLAY drops
	// that wait.
	private void handlePlay(Intent intent) {
		// Cleared first, so any new PLAY cancels an earlier wait.
		pendingPlaylistId = null;
		// A negative index is clamped, for example -2 becomes 0.
		int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try {
				// The list arrives later through onPlaylistLoaded or onPlaylistExpanded and is
				// matched by id in takePlaylist.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// With the PendingIntent cancelled there is nothing to wait for, so nothing plays.
				pendingPlaylistId = null;
			}
		} else if (playlist != null && state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(track, playlist.getItem(index))) {
			// Resumes in place instead of rebuilding the player, because the index, the item and
			// the paused state all match.
			player.start();
			setState(PlaybackState.Playing);
		} else {
			play(index);
		}
	}

	// ============================================================================================

	private void play(int index) {
		// A missing playlist or an out-of-range index returns without changing the state.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Releasing also clears track, so the old player and track never outlive the switch.
		releasePlayer();
		playlist.setCurrentIndex(index);
		track = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (track.isAsset()) {
				// Asset paths are folder plus uri; for example, folder "music" and uri "a.mp3"
				// open "music/a.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + track.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer allows closing the descriptor once setDataSource returns.
				descriptor.close();
			} else {
				player.setDataSource(track.uri);
			}
			// The Preparing state and track broadcasts go out before prepareAsync, so listeners
			// see the new track while it buffers.
			setState(PlaybackState.Preparing);
			send(new Intent(BROADCAST_TRACK_CHANGED));
			send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// The message reads track before fail clears it.
			fail(track.uri + ": " + e.getMessage());
		}
	}

	// Previous and next play the new track when one was loaded; from a stop they only move the cursor.
	private void moveTo(int index) {
		// Preparing counts as loaded here; an index of -1 means the playlist has no track to move
		// to.
		if (state != PlaybackState.Stopped && index != -1) {
			play(index);
		} else {
			send(new Intent(BROADCAST_TRACK_CHANGED));
		}
	}

	private void pause() {
		// Pause works only from Playing; Preparing and Paused ignore it.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the service after an explicit STOP or after the last track of a list that does not
		// repeat.
		stopSelf();
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The error is broadcast after the Stopped state, so receivers see the stop first.
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		track = null;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent broadcast) {
		// Every broadcast carries this category, so a receiver's IntentFilter must list it to
		// match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(broadcast);
	}

	// ============================================================================================

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The offset applies once and is then reset to zero, so later tracks start from the
		// beginning. For example, 30000 seeks to 30 s, and onSeekComplete then broadcasts the
		// position.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	// The playlist's repeat and shuffle modes pick the next track; at the end of a list that does not repeat, playback stops.
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC advance lets the playlist apply its repeat and shuffle modes; -1 means nothing
		// follows.
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		if (playlist.getCurrentIndex() != -1) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(((track != null) ? track.uri + ": " : "") + "MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports the position the player reads after the seek has finished.
		send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
	}

	// ============================================================================================

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Replaces the list without touching the player or track; the current track keeps playing.
		this.playlist = playlist;
	}

	// With true, a paused track resumes and a stopped service starts the playlist's current track.
	public void setAutoResume(boolean autoResume) {
		if (autoResume && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (autoResume && state == PlaybackState.Stopped && playlist != null) {
			// A current index of -1 makes play return without starting anything.
			play(playlist.getCurrentIndex());
		}
	}

	public int getCurrentPosition() {
		// Returns -1 while no track is prepared, including during Preparing, so the player is not
		// queried too early.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// Any track that is not an asset counts, including a file fetched from a URI.
		return track != null && !track.isAsset();
	}

	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public AudioItem getCurrentItem() {
		return track;
	}

	public String getNowPlayingText() {
		if (track == null) {
			return "";
		}
		// Falls back to the URI when the title is null or empty; for example, a track with title
		// "" and uri "x.mp3" shows "x.mp3".
		return (track.title != null && track.title.length() > 0) ? track.title : track.uri;
	}

	public void seekTo(int position) {
		// Seeks are ignored unless a track is playing or paused.
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Ignored while no playlist is set; the getters then return OFF and SEQUENTIAL.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		// Bound screens use these getters to build start intents without knowing the action
		// strings.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
