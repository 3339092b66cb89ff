/*
 * Checks that the launcher lists eight screens titled by their activity title strings, Audio333553
 * first and Audio333574 last, and that tapping a row starts that screen's activity.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(main.getString(R.string.Audio333553_activity_title), list.getAdapter().getItem(0));
		assertEquals(main.getString(R.string.Audio333574_activity_title), list.getAdapter().getItem(7));

		// Row 4 is the fifth entry, whose tap should start the Audio333561 activity.
		shadowOf(list).performItemClick(4);
		assertEquals("lanlabex.exodus.app.Audio333561", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
