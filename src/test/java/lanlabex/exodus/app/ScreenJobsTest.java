/*
 * Runs the same jobs on each of the eight playlist screens, reaching each one through a tap on the
 * launcher row, as a user would. setUp starts the stub RadioServer, maps every asset descriptor to
 * one "asset" source with a 60 s duration and three tags, registers the live URL and two remote
 * files, and binds a single AudioService. settle() stands in for the system, running the main
 * looper and handing each started service its intent until nothing is left. Tests then tap rows,
 * buttons, menu items and context menus and check the service, the views and the dialogs shown.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import lanlabex.exodus.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen, each run on every screen listed, started from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	/**
	 * The name pattern labels each run with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio333553"}, {"Audio333554"}, {"Audio333555"}, {"Audio333556"}, {"Audio333561"}, {"Audio333567"}, {"Audio333570"},
				{"Audio333574"}});
	}

	/**
	 * Row 1 of every screen is expected to be this stream: a next from the tone plays it, and the
	 * info tests read it from row 1.
	 */
	private static final String LIVE = "http://127.0.0.1:18080/live";

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private RadioServer server;
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	// The title of the screen's bundled tone, its first track.
	private final String tone;

	public ScreenJobsTest(String screen) {
		this.screen = screen;
		// Looks the array up by the name screen + "_track_titles", so each screen needs such an
		// array, whose first entry is the bundled tone.
		tone = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))[0];
	}

	@Before
	public void setUp() throws Exception {
		server = new RadioServer(RadioServer.DEFAULT_PORT, new File("stubs/www")).start();
		// Every asset descriptor names the one registered tone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		for (String source : new String[] {"asset", LIVE, "http://127.0.0.1:18080/files/remote_tone.wav",
				"http://127.0.0.1:18080/files/second_tone.wav"}) {
			// 60000 ms displays as "1:00", and a zero preparation delay lets one idle complete
			// preparation.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// Tags for the "asset" source, which the track info dialog of row 0 is expected to show.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		// Tests that restart the server reassign this field, so the one stopped here is always the
		// latest.
		server.stop();
	}

	// Starts the launcher, taps this screen's row and builds the activity it asks for.
	private ActivityController<? extends Activity> build() throws Exception {
		// The activity controller is returned unstarted, so each test picks its own lifecycle
		// steps.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	private void open() throws Exception {
		controller = build().setup();
		activity = controller.get();
		settle();
	}

	// Runs the main looper and hands every started service its intent, as the system would, until all is quiet.
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The loop's update step idles the looper after each handled intent, so broadcasts and new
		// starts from one service are seen before the next is taken.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioService.class) {
				// AudioService intents go to the bound instance, keeping all playback state in the
				// object the screen uses.
				service.onStartCommand(intent, 0, 1);
				continue;
			}
			// The other services are IntentServices: they work on their own thread and stop themselves when done.
			ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			// Polls 1000 times at 10 ms, about 10 seconds, then moves on whether or not the
			// service stopped itself.
			for (int i = 0; i < 1000 && !shadowOf(started.get()).isStoppedBySelf(); i++) {
				Thread.sleep(10);
			}
		}
	}

	// Polls for work on real background threads (the info tasks), running the main looper in between.
	private void await(BooleanSupplier done) throws Exception {
		// Polls up to 500 times, about 5 seconds, settling between polls; if the condition is
		// still false after that, the assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
		assertTrue(done.getAsBoolean());
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A zero MeasureSpec is UNSPECIFIED, and a 2000 pixel layout leaves room for every row, so
		// the holder for the index should exist.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void pick(int index, int title) throws Exception {
		choose(index, title);
		settle();
	}

	// Long-presses a row and picks an entry of its context menu, which shows as a list dialog.
	private void choose(int index, int title) {
		row(index).performLongClick();
		// The context menu shows as a framework AlertDialog; entries are matched by the text of
		// the string resource given.
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Every entry whose text matches is clicked; if none matches, the dialog is left open
			// and nothing is picked.
			if (app.getString(title).equals(list.getItemAtPosition(i).toString())) {
				shadowOf(list).performItemClick(i);
			}
		}
	}

	private Menu menu() {
		// A fresh menu is built and prepared on each call, so its checked states come from the
		// activity's current state.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String shared() {
		// Takes the next started activity, which must be an ACTION_SEND, and returns its text.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	// Waits for the track info dialog and gives the texts it shows.
	private String infoDialog() throws Exception {
		// The title_text view tells the info dialog apart from the context menu dialog shown just
		// before it.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	// The texts of the visible views, one a line.
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			// An empty text still yields a line, so "Local Radio\n\nLocal Radio Song" means an
			// empty view between two texts.
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	private int rows() {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private String title(int row) {
		return ((TextView) row(row).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	@Test
	public void opensAndListsItsTracks() throws Exception {
		open();
		// The three resource tracks expand to four, with "Remote Tone" at row 2; until something
		// plays, the title shows no_track.
		assertEquals(4, rows());
		assertEquals(tone, title(0));
		assertEquals("Remote Tone", title(2));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tapPlayPauseStopPreviousNext() throws Exception {
		open();
		row(0).performClick();
		settle();
		assertTrue(service.isPlaying());
		assertEquals(tone, text(R.id.track_title));
		// While playing, the pause button is visible; after pause or stop, the play button is.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Next from row 0 plays the live stream, and previous returns to the tone.
		click(R.id.next);
		assertEquals(LIVE, service.getCurrentItem().uri);
		click(R.id.prev);
		assertEquals(tone, service.getCurrentItem().title);
		click(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void thePausedBlinkEndsWithTheScreen() throws Exception {
		open();
		row(0).performClick();
		settle();
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// After destroy, half a second would be enough for a running blink to toggle the time
		// once, so the visibility is expected to stay as it was.
		controller.pause().stop().destroy();
		int shown = time.getVisibility();
		// The blink toggles the time every half second while it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(shown, time.getVisibility());
	}

	@Test
	public void seekBarAndTimesFollowPlayback() throws Exception {
		open();
		row(0).performClick();
		settle();
		// After 3500 ms of a 60000 ms track, progress is at least 3000 and the times read "0:03"
		// and "1:00".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void shuffleAndRepeatAreStoredAcrossRestarts() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The first tap on repeat moves to repeat one, shown by its icon; the menu item then sets
		// repeat all.
		click(R.id.indicator_repeat);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		// Settling after destroy lets any work started on the way out finish before the screen
		// opens again.
		settle();
		open();
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesFromTheMenuAndFromARow() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(R.id.share);
		// The menu share uses the listening_to text with the tone's title; the row share adds the
		// track's URL.
		assertEquals(app.getString(R.string.listening_to, tone), shared());
		pick(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote Tone http://127.0.0.1:18080/files/remote_tone.wav", shared());
	}

	@Test
	public void showsTheTagsOfAFileTrack() throws Exception {
		open();
		// Row 0 is the tone, whose registered tags should appear as label and value lines.
		pick(0, R.string.audio_context_menu_track_info);
		String info = infoDialog();
		assertTrue(info, info.contains("Artist\nTone Artist\nAlbum\nTone Album\nYear\n1999\n"));
	}

	@Test
	public void showsTheListenersBitrateAndSongOfTheLiveStream() throws Exception {
		open();
		// The stub server supplies the stream's name, song, listener counts and a 128 bitrate.
		pick(1, R.string.audio_context_menu_track_info);
		String info = infoDialog();
		assertTrue(info, info.contains("Local Radio\n\nLocal Radio Song"));
		assertTrue(info, info.contains(app.getString(R.string.metadata_current_listeners, 0, 0)));
		assertTrue(info, info.contains(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void aFailedStreamInfoFetchShowsTheTitleOnly() throws Exception {
		open();
		// With the server stopped, the info fetch fails and the dialog should show only the
		// stream's title.
		server.stop();
		pick(1, R.string.audio_context_menu_track_info);
		String info = infoDialog();
		assertTrue(info, info.startsWith("Local Radio\n"));
		assertTrue(info, !info.contains(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSound() throws Exception {
		// Storage is mounted, .wav gets a MIME type and the write-settings app op is refused, so
		// the screen first has to explain and open the settings page.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		pick(0, R.string.audio_context_menu_ringtone);
		// The screen explains and opens the system's write-settings page; then it asks for storage.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result comes back, as when the user grants it on the
		// settings page.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is set on the app and then delivered to the activity, which goes on to set the
		// ringtone.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		settle();
		pick(0, R.string.audio_context_menu_notification_sound);
		pick(0, R.string.audio_context_menu_alarm_sound);
		// All three defaults must be set by the three picks on row 0.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void refreshExpandsSavesAndReloadsOnTheNextStart() throws Exception {
		open();
		File www = new File(app.getFilesDir(), "www");
		www.mkdirs();
		// A one-track m3u served in place of the stub files; the remote entry expands to this
		// single track, so the rows drop from four to three.
		Files.write(new File(www, "more_tracks.m3u").toPath(), "#EXTINF:1,Only Tone\nremote_tone.wav\n".getBytes());
		server.stop();
		server = new RadioServer(RadioServer.DEFAULT_PORT, www).start();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		settle();
		assertEquals(3, rows());
		controller.pause().stop().destroy();
		settle();
		// Expanding again would list two tracks from the server; the saved list has one.
		server.stop();
		server = new RadioServer(RadioServer.DEFAULT_PORT, new File("stubs/www")).start();
		// The reopened screen should load the saved list, showing "Only Tone" from the m3u instead
		// of expanding again.
		open();
		assertEquals("Only Tone", title(2));
		assertEquals(3, rows());
	}

	@Test
	public void stopsFromTheMenu() throws Exception {
		open();
		row(0).performClick();
		settle();
		// The stop menu item should stop playback just as the stop button does.
		shadowOf(activity).clickMenuItem(R.id.stop);
		settle();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void infoDialogAndStatusSurviveRecreation() throws Exception {
		open();
		row(0).performClick();
		settle();
		pick(0, R.string.audio_context_menu_track_info);
		String info = infoDialog();
		// ManagedDialogsShadow lets Activity save and restore its managed dialogs, so the new
		// activity should own a dialog with the same texts.
		controller.recreate();
		activity = controller.get();
		settle();
		assertSame(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals(info, infoDialog());
		assertEquals(tone, text(R.id.track_title));
	}

	@Test
	public void aTagFetchRunningAtRecreationStartsAgain() throws Exception {
		open();
		// choose() does not settle, so the tag fetch is still running when the activity is
		// recreated, and the new activity has to fetch again.
		choose(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		activity = controller.get();
		String info = infoDialog();
		assertTrue(info, info.contains("Artist\nTone Artist\n"));
	}

	@Test
	public void stoppingBeforeThePlayerConnectsUnbinds() throws Exception {
		// The screen stops before any settle, so the player connection never arrives; no bound
		// connection may remain.
		build().create().start().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		// Up should start the launcher and finish this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
