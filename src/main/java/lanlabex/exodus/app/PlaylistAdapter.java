/*
 * Shows a playlist as a RecyclerView list and passes row taps and long presses back to the screen
 * as track indexes. The adapter reads the Playlist it holds on every bind, so setPlaylist must be
 * called when the playlist object is replaced. Each Row sends its own clicks and context-menu
 * requests to the two listeners given to the constructor.
 */
package lanlabex.exodus.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, from the screen's row layout; the playlist's current track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		void onTrackSelected(int index);
	}

	/**
	 * Lets the screen fill the menu of a long-pressed row, given its adapter position.
	 */
	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * The row layout; it must contain row_title and row_description TextViews, because Row looks
	 * them up by those ids.
	 */
	private final int layoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist,
			int layoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutRes = layoutRes;
	}

	/**
	 * notifyDataSetChanged rebinds every row, since no per-item changes are worked out.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null when there is no playlist or the index is out of range, for example the -1 a
	 * row reports while it has no adapter position.
	 */
	public AudioItem getItem(int index) {
		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed only so the row gets its layout params; attachToRoot is false
		// because RecyclerView adds the view itself.
		return new Row(inflater.inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		// The activated state is what marks the current track, so how it looks depends on the row
		// layout's background.
		row.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		Row(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is still
			// waiting for layout, so the listener can receive -1.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
