/*
 * Tests the playback service against Robolectric's media player shadow, with no network involved.
 * setUp registers a duration for the bundled tone and for two loopback URLs, builds a three-track
 * playlist and records every local broadcast as an "ACTION extra" string. Each test drives the
 * service through send(), which calls onStartCommand directly and then runs the main looper for 20
 * ms, long enough for the 10 ms preparation delay to pass. Assertions check the service's
 * accessors and, in the first test, the exact order of broadcasts.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Nothing listens on these URLs here; they play only because setUp registers media info for
	 * them with the shadow player.
	 */
	private static final String REMOTE = "http://127.0.0.1:18080/files/remote_tone.wav";
	private static final String SECOND = "http://127.0.0.1:18080/files/second_tone.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds each received broadcast as the action suffix plus an optional extra, in arrival order,
	 * so a whole sequence can be compared as one string.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// Asset descriptors differ on every openFd; keyed by offset they name one registered asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The asset descriptor's start offset and length identify the bundled tone, and the
		// transform above maps any later descriptor for it to the same "asset@offset" key.
		AssetFileDescriptor asset = context.getAssets().openFd("Audio333553/playlist_811853_725917_333553/tone_333553.wav");
		// MediaInfo(1000, 10) gives a 1000 ms duration and a 10 ms preparation delay, hence
		// getDuration() == 1000, the 20 ms idle in send() and the 1100 ms idles that pass a
		// track's end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				new ShadowMediaPlayer.MediaInfo(1000, 10));
		// The registration is keyed by the transformed string, so the descriptor is not needed
		// once it is made.
		asset.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(1000, 10));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio333553", "Morning");
		// The key is the asset folder opened above, which holds the relative file name of track 0.
		builder.key = "Audio333553/playlist_811853_725917_333553";
		// The four arrays run in parallel: index i of each gives the file, title, description and
		// type of track i.
		playlist = builder.addTracks(new String[] {"tone_333553.wav", REMOTE, SECOND}, new String[] {"Morning Tone", "Remote", "Second"},
				new String[] {"", "", ""}, new String[] {"asset", "file", "file"}).build();

		IntentFilter filter = new IntentFilter("lanlabex.exodus.app.broadcast.STATE_CHANGED");
		filter.addAction("lanlabex.exodus.app.broadcast.POSITION_CHANGED");
		filter.addAction("lanlabex.exodus.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("lanlabex.exodus.app.broadcast.TRACK_CHANGED");
		filter.addAction("lanlabex.exodus.app.broadcast.ERROR");
		// IntentFilter rejects an intent that carries a category the filter lacks, so
		// CATEGORY_DEFAULT is added to match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Strips the shared prefix, so "lanlabex.exodus.app.broadcast.STATE_CHANGED" is
				// recorded as "STATE_CHANGED".
				String action = intent.getAction().substring("lanlabex.exodus.app.broadcast.".length());
				String extra = intent.getStringExtra("lanlabex.exodus.app.extra.STATE");
				// Takes the state first, then the now-playing text, then the error message; a seek
				// position below replaces whichever was found, e.g. "POSITION_CHANGED 500".
				if (extra == null) {
					extra = intent.getStringExtra("lanlabex.exodus.app.extra.NOW_PLAYING_TEXT");
				}
				if (extra == null) {
					extra = intent.getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE");
				}
				if (intent.hasExtra("lanlabex.exodus.app.extra.SEEK_POSITION")) {
					extra = String.valueOf(intent.getIntExtra("lanlabex.exodus.app.extra.SEEK_POSITION", -1));
				}
				broadcasts.add(action + (extra != null ? " " + extra : ""));
			}
		}, filter);

		service = Robolectric.buildService(AudioService.class).create().get();
		// The playlist is set before any command, so the start intents only need a track index.
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index leaves the extra out, as pause, stop, next and previous need no track.
		if (trackIndex >= 0) {
			intent.putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void playPauseResumeSeekStop() {
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals("Morning Tone", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// A play after a pause resumes: the expected list shows only "STATE_CHANGED Playing" here,
		// with no new Preparing or TRACK_CHANGED.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		service.seekTo(500);
		// The seek completes on the main looper; the position is checked with >= because playback
		// may have moved on since.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getCurrentPosition() >= 500);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
		// The first play yields Preparing, TRACK_CHANGED, the now-playing text and Playing, in
		// that order, and the stop yields a Stopped state with no extra.
		assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Morning Tone, STATE_CHANGED Playing, "
				+ "STATE_CHANGED Paused, STATE_CHANGED Playing, POSITION_CHANGED 500, STATE_CHANGED Stopped]", broadcasts.toString());
	}

	@Test
	public void nextPreviousAndTrackEndFollowRepeatAndShuffle() {
		send(service.getPlayAction(), 1);
		assertTrue(service.isStreaming());
		send(service.getNextAction(), -1);
		assertEquals(SECOND, service.getCurrentItem().uri);
		send(service.getPreviousAction(), -1);
		assertEquals(REMOTE, service.getCurrentItem().uri);
		// From index 1, two manual nexts go to 2 and then wrap to 0.
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With ONE_TRACK the 1000 ms tone ends within the 1100 ms idle and the same track starts
		// again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("Morning Tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		Set<String> played = new HashSet<>();
		// Starting at index 2 with shuffle and ALL_TRACKS, three track ends visit three distinct
		// URIs, and the third wraps back to index 2.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			played.add(service.getCurrentItem().uri);
		}
		assertEquals(3, played.size());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat off and sequential order the last track has no successor, so its end stops
		// the service and clears the index to -1.
		send(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsLoad() {
		// With no playlist held, the play intent below names a playlist the service has to ask
		// for.
		service.setPlaylist(null);
		Intent load = Audio333553_PlaylistManager.createLoadIntent(context, "Audio333553_playlist.json");
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", 2)
				.putExtra("lanlabex.exodus.app.extra.PLAYLIST_ID", "Audio333553")
				.putExtra("lanlabex.exodus.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
		// The service starts the load intent carried in the PendingIntent and stays stopped until
		// the playlist arrives.
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The static callback hands over the loaded playlist; the service takes it and plays the
		// requested index 2, the SECOND track.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertSame(playlist, service.getPlaylist());
		assertEquals(SECOND, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void unreadableTrackIsReportedAsError() {
		// Preparing SECOND now throws, so the service ends stopped and broadcasts ERROR with the
		// text "uri: message".
		ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("unreachable"));
		send(service.getPlayAction(), 2);
		assertTrue(service.isStopped());
		assertTrue(broadcasts.contains("ERROR " + SECOND + ": unreachable"));
	}
}
