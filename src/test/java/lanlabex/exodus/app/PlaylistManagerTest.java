/*
 * Drives Audio333553_PlaylistManager by calling onHandleIntent directly with LOAD, EXPAND and SAVE
 * intents, then idling the main looper so its local broadcasts arrive. The round-trip test also
 * follows how a running AudioService is given each new playlist the manager produces. The second
 * test writes a truncated JSON file and sends LOAD to every screen's manager class, found by name,
 * expecting an ERROR_LOADING status from each.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lanlabex.exodus.stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * PREFIX holds the actions and broadcasts of one screen's manager, while EXTRA is shared by
	 * every manager, as the second test relies on.
	 */
	private static final String PREFIX = "lanlabex.exodus.app.Audio333553.PlaylistManager.";
	private static final String EXTRA = "lanlabex.exodus.app.PlaylistManager.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private final Audio333553_PlaylistManager manager = Robolectric.buildService(Audio333553_PlaylistManager.class).create().get();

	/**
	 * Every action gets the same file name, resource arrays and save-after-expanding flag, and
	 * runs synchronously on the test thread.
	 */
	private void handle(String action) {
		Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio333553_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", "Audio333553_playlist.json");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio333553_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio333553_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio333553_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio333553_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadExpandSaveLoadRoundTrip() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
			}
		}, filter);

		// No playlist file exists yet, so the first load reports NOT_FOUND.
		handle("LOAD");
		assertEquals(PlaylistStatus.NOT_FOUND, Audio333553_PlaylistManager.readStatus(manager));

		// The screen hands the manager an empty playlist carrying its identity before it expands.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = "Audio333553/playlist_811853_725917_333553";
		builder.id = "lanlabex.exodus.app.Audio333553";
		Playlist unexpanded = builder.build();
		// The manager holds the identity-only playlist, and the service below holds the same
		// object.
		Audio333553_PlaylistManager.setCurrentPlaylist(unexpanded);
		// A running service that holds the unexpanded list is handed the expanded one.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(unexpanded);
		// Expansion fetches the remote entry from the stub server; offline, PlaylistTest shows the
		// build returning null.
		RadioServer server = new RadioServer(RadioServer.DEFAULT_PORT, new File("stubs/www")).start();
		try {
			handle("EXPAND");
		} finally {
			server.stop();
		}
		Playlist expanded = Audio333553_PlaylistManager.getCurrentPlaylist();
		// The resource arrays give three tracks, and expansion of the remote entry brings the
		// count to four.
		assertEquals(4, expanded.size());
		assertEquals("Remote Tone", expanded.getItem(2).title);
		assertEquals(builder.key, expanded.folder);
		assertSame(expanded, service.getPlaylist());
		handle("SAVE");
		// The broadcasts show two PLAYLIST_SAVED: one from EXPAND, because SAVE_AFTER_EXPANDING is
		// true, and one from this SAVE.
		assertEquals(PlaylistStatus.SAVED, Audio333553_PlaylistManager.readStatus(manager));

		// A running service playing this playlist takes the loaded copy and keeps its track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(expanded.getItem(3).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("lanlabex.exodus.app.extra.TRACK_INDEX", 3), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Loading from the file yields a new object with the same order; the service should take
		// it and keep index 3 playing.
		handle("LOAD");
		Playlist loaded = Audio333553_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertTrue(loaded.hasSameOrder(expanded));
		assertEquals(builder.key, loaded.folder);
		assertSame(loaded, service.getPlaylist());
		assertEquals(3, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
	}

	@Test
	public void aDamagedPlaylistFileIsALoadingError() throws Exception {
		List<String> statuses = new ArrayList<>();
		for (String screen : MainActivity.SCREENS) {
			String prefix = "lanlabex.exodus.app." + screen + ".PlaylistManager.";
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					statuses.add(screen + " " + intent.getStringExtra(EXTRA + "STATUS"));
				}
			}, filter);
			// The file is rewritten for each screen with a JSON array that never closes.
			Files.write(new File(context.getFilesDir(), "damaged.json").toPath(), "{\"tracks\": [".getBytes("UTF-8"));
			// Each manager class is found by the naming rule screen + "_PlaylistManager".
			Class<?> type = Class.forName("lanlabex.exodus.app." + screen + "_PlaylistManager");
			Intent intent = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "damaged.json");
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			// setAccessible lets the test call onHandleIntent whatever access the class declares.
			handle.setAccessible(true);
			handle.invoke(Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get(), intent);
			shadowOf(Looper.getMainLooper()).idle();
			// Receivers from earlier screens stay registered but listen on other prefixes, so the
			// last status always comes from this screen.
			assertEquals(screen + " " + PlaylistStatus.ERROR_LOADING, statuses.get(statuses.size() - 1));
		}
	}
}
