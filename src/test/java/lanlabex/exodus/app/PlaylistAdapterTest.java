/*
 * Binds a playlist built from the Audio333570 resource arrays to a RecyclerView through
 * PlaylistAdapter, with the row layout of that screen. The test checks that a row is created for
 * each track, that a row shows its track's title and description, and that only the row of the
 * current index is activated and a tap reports its index.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTracksMarkTheCurrentOneAndReportTaps() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio333570_track_files,
				R.array.Audio333570_track_titles, R.array.Audio333570_track_descriptions, R.array.Audio333570_track_types).build();
		// The current index is set before binding, so row 1 is expected to be activated and row 0
		// not.
		playlist.setCurrentIndex(1);
		// A one-element array lets the anonymous listener write the tapped index; -1 means no tap
		// yet.
		final int[] tapped = {-1};
		RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onTrackSelected(int index) {
				tapped[0] = index;
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateTrackMenu(ContextMenu menu, int index) {
			}
		}, playlist, R.layout.audio_list_row_audio333570));
		// The RecyclerView creates its rows only once measured and laid out; 800 pixels must be
		// tall enough to hold every row, since the child count is compared with the playlist size.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		assertEquals(playlist.size(), recycler.getChildCount());
		View second = recycler.getChildAt(1);
		assertEquals(playlist.getItem(1).title, ((TextView) second.findViewById(R.id.row_title)).getText().toString());
		assertEquals(playlist.getItem(1).description, ((TextView) second.findViewById(R.id.row_description)).getText().toString());
		assertTrue(second.isActivated());
		assertFalse(recycler.getChildAt(0).isActivated());
		second.performClick();
		assertEquals(1, tapped[0]);
	}
}
