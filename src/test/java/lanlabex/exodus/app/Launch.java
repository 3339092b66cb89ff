/*
 * Runs the launcher on the host JVM, with a RadioServer serving stubs/www while it runs and a
 * single AudioService bound in-process. Once MainActivity is printed, a non-empty screen property
 * picks that screen's row, the started activity is built from the launcher's intent, and every
 * service it started is run before the texts are printed again. The server is stopped in a finally
 * block, so it stops even when a screen fails or its class can't be loaded.
 */
package lanlabex.exodus.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import lanlabex.exodus.stubs.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher on the host (mvn -q test -Dtest=Launch [-Dscreen=Audio333553]),
 * prints the texts shown and saves the last screen as target/&lt;name&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * One instance serves both the binding and every start intent addressed to AudioService, so
	 * all playback state stays in one object.
	 */
	private AudioService audio;

	@Test
	public void start() throws Exception {
		RadioServer server = new RadioServer(RadioServer.DEFAULT_PORT, new File("stubs/www")).start();
		try {
			// The screens bind the playback service; it runs in-process like the other services.
			audio = Robolectric.buildService(AudioService.class).create().get();
			// Registers the binder from onBind(null), so any bindService call for AudioService
			// connects to this instance.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
			Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
			String name = "MainActivity";
			print(shown, name);
			// An empty property, the default, shows and saves only the launcher.
			String screen = System.getProperty("screen", "");
			if (!screen.isEmpty()) {
				// The row index is the screen's position in MainActivity.SCREENS.
				shadowOf((ListView) shown.findViewById(android.R.id.list)).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
				Intent intent = shadowOf(shown).getNextStartedActivity();
				Class<? extends Activity> type;
				try {
					type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					System.out.println(intent.getComponent().getClassName() + ": class not found");
					// Returns before saving a picture; the finally block still stops the server.
					return;
				}
				shown = Robolectric.buildActivity(type, intent).setup().get();
				// Running the started services first lets their results reach the screen before
				// its texts are printed.
				runStartedServices();
				name = screen;
				print(shown, name);
			}
			save(shown, new File("target", name + ".png"));
		} finally {
			server.stop();
		}
	}

	// Hands each started service its intent until none is left; the IntentServices work on their own thread.
	private void runStartedServices() throws Exception {
		// Posted work is run first, since it may itself start services.
		shadowOf(Looper.getMainLooper()).idle();
		// Each handled intent may start further services; the queue is read again after each one
		// until it is empty.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else {
				Service started = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
				// Polls 1000 times at 10 ms, about 10 seconds, for the service to stop itself, and
				// moves on either way.
				for (int i = 0; i < 1000 && !shadowOf(started).isStoppedBySelf(); i++) {
					Thread.sleep(10);
				}
			}
			// Delivers whatever the service posted to the main looper before the next intent is
			// taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(Activity activity, String name) {
		System.out.println("== " + name);
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// An invisible view hides its whole subtree, so nothing beneath it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measures, lays out and draws at exactly 480 by 800 pixels into an ARGB_8888 bitmap; PNG
		// is lossless, so the quality argument of 100 has no effect.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
