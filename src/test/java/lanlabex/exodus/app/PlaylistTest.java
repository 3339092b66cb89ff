/*
 * Tests Playlist on its own: building from the Audio333553 resource arrays, moving the current
 * index under each repeat mode and under shuffle, a JSON round trip through PlaylistStore, and
 * expansion of a remote entry served by RadioServer. fromResources() builds a fresh playlist for
 * each case, and a second call gives an identical copy to compare against.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import lanlabex.exodus.stubs.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist fromResources() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The key is set before the arrays are read and the id after; the key comes back as the
		// playlist's folder.
		builder.key = "Audio333553/playlist_811853_725917_333553";
		builder = builder.fromResources(context, R.array.Audio333553_track_files, R.array.Audio333553_track_titles,
				R.array.Audio333553_track_descriptions, R.array.Audio333553_track_types);
		builder.id = "Audio333553";
		return builder.build();
	}

	@Test
	public void resourcesBecomeTracks() {
		Playlist playlist = fromResources();
		assertEquals(3, playlist.size());
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(1).type.isLiveStream());
		assertEquals("Audio333553/playlist_811853_725917_333553", playlist.folder);
		// These arrays contain an expandable entry; expandingFetchesTheRemotePlaylist shows it
		// growing three tracks to four.
		assertTrue(Playlist.isExpandable(context, R.array.Audio333553_track_types, R.array.Audio333553_track_files));
	}

	@Test
	public void advanceHonoursRepeatMode() {
		Playlist playlist = fromResources();
		playlist.setCurrentIndex(2);
		// With the repeat mode the builder leaves, an automatic advance past the last index (2)
		// ends at -1.
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, playlist.getCurrentIndex());
		// Under ALL_TRACKS an advance wraps 2 to 0 and a previous wraps 0 back to 2.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK holds the index only for automatic advances; a manual one still moves on and
		// wraps from 2 to 0.
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrack() {
		Playlist playlist = fromResources();
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		Playlist copy = fromResources();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertTrue(current.isSameAs(playlist.getCurrentItem()));
		assertTrue(playlist.matches(copy));
		assertFalse(playlist.hasSameOrder(copy));
		Set<Integer> visited = new HashSet<>();
		// Three manual advances from index 1 visit all three indices and return to 1, while
		// getItem(i) still matches the copy: shuffling changes the play order, not the positions
		// items are read from.
		for (int i = 0; i < 3; i++) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			visited.add(playlist.getCurrentIndex());
			assertTrue(playlist.getItem(i).isSameAs(copy.getItem(i)));
		}
		assertEquals(3, visited.size());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void storeRoundTripKeepsTracksAndAge() throws Exception {
		Playlist playlist = fromResources();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		// Taken before saving, so the stored timestamp must be at least this value.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistStore(playlist).save(context, "test_playlist.json");

		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(context, "test_playlist.json");
		assertFalse(store.hasError());
		assertTrue(store.timestamp >= before);
		Playlist loaded = store.createPlaylist(context);
		assertTrue(loaded.isIdentical(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(playlist.folder, loaded.folder);
	}

	@Test(expected = FileNotFoundException.class)
	public void missingStoreFileThrows() throws Exception {
		// A missing file is thrown as FileNotFoundException rather than reported through
		// hasError().
		new Playlist.PlaylistStore().load(context, "missing.json");
	}

	@Test
	public void expandingFetchesTheRemotePlaylist() throws Exception {
		String[] files = context.getResources().getStringArray(R.array.Audio333553_track_files);
		String[] titles = context.getResources().getStringArray(R.array.Audio333553_track_titles);
		String[] descriptions = context.getResources().getStringArray(R.array.Audio333553_track_descriptions);
		String[] types = context.getResources().getStringArray(R.array.Audio333553_track_types);
		RadioServer server = new RadioServer(RadioServer.DEFAULT_PORT, new File("stubs/www")).start();
		try {
			Playlist playlist = new Playlist.PlaylistBuilder("Audio333553", "Morning").addTracks(files, titles, descriptions, types).build();
			// With the server up, the expandable entry becomes the remote tracks, giving four,
			// with item 2 titled "Remote Tone" and item 3 cacheable.
			assertEquals(4, playlist.size());
			assertEquals("Remote Tone", playlist.getItem(2).title);
			assertTrue(playlist.getItem(3).isCacheable());
		} finally {
			server.stop();
		}
		Playlist.PlaylistBuilder offline = new Playlist.PlaylistBuilder("Audio333553", "Morning");
		// With the server stopped, expansion fails and build() returns null.
		assertNull(offline.addTracks(files, titles, descriptions, types).build());
	}
}
