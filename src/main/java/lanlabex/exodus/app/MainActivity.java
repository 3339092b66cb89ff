/*
 * Shows one list row per screen title and, on a tap, starts the activity whose class name is the
 * app package plus the matching SCREENS entry.
 */
package lanlabex.exodus.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the playlist screens and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and TITLES are matched by position, so they must keep the same length and order; the
	 * rows come from TITLES and a tap indexes SCREENS.
	 */
	static final String[] SCREENS = {"Audio333553", "Audio333554", "Audio333555", "Audio333556", "Audio333561", "Audio333567",
			"Audio333570", "Audio333574"};
	private static final int[] TITLES = {R.string.Audio333553_activity_title, R.string.Audio333554_activity_title,
			R.string.Audio333555_activity_title, R.string.Audio333556_activity_title, R.string.Audio333561_activity_title,
			R.string.Audio333567_activity_title, R.string.Audio333570_activity_title, R.string.Audio333574_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		// Giving the list an id lets the framework save and restore its scroll state.
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
