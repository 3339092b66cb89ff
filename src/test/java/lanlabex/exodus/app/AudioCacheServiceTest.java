package lanlabex.exodus.app;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lanlabex.exodus.stubs.RadioServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The test that downloads KEY compares the result byte for byte with
	 * stubs/www/remote_tone.wav.
	 */
	private static final String KEY = "http://127.0.0.1:18080/files/remote_tone.wav";
	/**
	 * An app-private file, read back through getFileStreamPath to check what was saved.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Each reply action is this prefix followed by a name such as DOWNLOADED.
	 */
	private static final String BROADCAST = "lanlabex.exodus.app.AudioCache.broadcast.";

	private Application app;
	private RadioServer server;
	/**
	 * The receiver fills this list when the main looper is idled, and await removes each reply it
	 * returns, so no reply is matched twice.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final List<AudioCacheService> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered before each test, and again in the restart test after onDestroy, before any
		// service switches to this file.
		AudioCacheService.registerCache(CACHE_FILE, null);
		server = new RadioServer(RadioServer.DEFAULT_PORT, new File("stubs/www")).start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		// The service's intents carry CATEGORY_DEFAULT, and a filter must list every category an
		// intent has for the intent to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	// LocalBroadcastManager outlives the test, so the receivers leave with it.
	@After
	public void tearDown() {
		// Destroys every service create built, including ones a test has already destroyed.
		for (AudioCacheService service : services) {
			service.onDestroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	private AudioCacheService create() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(service);
		return service;
	}

	// Runs the helper service that is started next, skipping others, as the system would.
	private <T extends Service> void runNext(Class<T> type) throws InterruptedException {
		// Polls for about 10 s (200 rounds of 50 ms). Idling the main looper lets queued work
		// start its helpers. Started intents for other classes are taken from the queue and
		// dropped, so they are never run.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (type.getName().equals(intent.getComponent().getClassName())) {
					Robolectric.buildService(type, intent).create().startCommand(0, 1);
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("not started: " + type.getSimpleName());
	}

	/**
	 * Waits about 10 s, removes and returns the first reply with the given name, and otherwise
	 * fails listing whatever did arrive.
	 */
	private Intent await(String name) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(BROADCAST + name)) {
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + name + " broadcast, got " + received);
	}

	/**
	 * Every test starts from an empty map. With no cache file yet, the loader replies ERROR with
	 * an empty FILE extra.
	 */
	private AudioCacheService bindAndSwitch() throws InterruptedException {
		AudioCacheService service = create();
		service.switchFile(CACHE_FILE);
		runNext(AudioCacheLoader.class);
		// No cache file yet: the loader finds none.
		assertEquals("", await("ERROR").getStringExtra("lanlabex.exodus.app.extra.FILE"));
		return service;
	}

	private Intent action(String name) {
		Intent intent = new Intent("lanlabex.exodus.app.AudioCache.action." + name, null, app, AudioCacheService.class);
		intent.putExtra("lanlabex.exodus.app.extra.FROM_URI", KEY);
		return intent;
	}

	/**
	 * Sends the request, runs the downloader it starts, and returns the path from the DOWNLOADED
	 * reply.
	 */
	private String download(AudioCacheService service, Intent request) throws Exception {
		service.onStartCommand(request, 0, 1);
		runNext(FileDownloader.class);
		return await("DOWNLOADED").getStringExtra("lanlabex.exodus.app.extra.TO_PATH");
	}

	@Test
	public void downloadFetchesFileThenAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = bindAndSwitch();
		Intent request = action("DOWNLOAD");
		request.putExtra("lanlabex.exodus.app.extra.AUTOPLAY", true);
		request.putExtra("lanlabex.exodus.app.extra.AUTOPLAY_INTENT",
				PendingIntent.getBroadcast(app, 0, new Intent("lanlabex.exodus.app.test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		String path = download(service, request);

		assertArrayEquals(Files.readAllBytes(new File("stubs/www/remote_tone.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
		CacheItem item = service.getItem(KEY);
		assertTrue(item.saved);
		assertEquals(path, item.fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// Local broadcasts do not go through the context, so the only broadcast the application
		// shadow recorded is the one the PendingIntent sent.
		assertEquals("lanlabex.exodus.app.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		service.onStartCommand(action("DOWNLOAD"), 0, 2);
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra("lanlabex.exodus.app.extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(KEY).state);
		// No download runs, so the "Downloading" notification stays down.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesFileAndResetsItem() throws Exception {
		AudioCacheService service = bindAndSwitch();
		String path = download(service, action("DOWNLOAD"));

		// DELETE removes the file and the item's cached state, but the item stays known, as READY.
		service.onStartCommand(action("DELETE"), 0, 2);
		await("DELETED");
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(KEY));
		assertEquals(CacheItem.CacheState.READY, service.getItem(KEY).state);
	}

	@Test
	public void savedCacheFileLoadsInNewService() throws Exception {
		AudioCacheService service = bindAndSwitch();
		String path = download(service, action("DOWNLOAD"));
		// The finished download saves the changed map.
		runNext(AudioCacheSaver.class);
		await("SAVED");
		service.onDestroy();
		// Registered again because the destroyed service was using it.
		AudioCacheService.registerCache(CACHE_FILE, null);

		AudioCacheService restarted = create();
		restarted.switchFile(CACHE_FILE);
		runNext(AudioCacheLoader.class);
		assertEquals(CACHE_FILE, await("LOADED").getStringExtra("lanlabex.exodus.app.extra.FILENAME"));
		assertTrue(restarted.isInCache(KEY));
		assertEquals(path, restarted.getItemPath(KEY));
	}

	@Test
	public void downloadForPreviousCacheFileIsWrittenByUpdater() throws Exception {
		AudioCacheService service = bindAndSwitch();
		service.onStartCommand(action("DOWNLOAD"), 0, 1);
		service.switchFile("other_cache.dat");
		runNext(FileDownloader.class);
		runNext(AudioCacheUpdater.class);
		String path = await("DOWNLOADED").getStringExtra("lanlabex.exodus.app.extra.TO_PATH");

		assertFalse(service.isDownloaded(KEY));
		String saved = new String(Files.readAllBytes(app.getFileStreamPath(CACHE_FILE).toPath()), "UTF-8");
		assertEquals(KEY + "\t" + path + "\ttrue\tDOWNLOADED\n", saved);
	}

	@Test
	public void missingRemoteFileMarksItemError() throws Exception {
		AudioCacheService service = bindAndSwitch();
		Intent request = action("DOWNLOAD");
		request.putExtra("lanlabex.exodus.app.extra.FROM_URI", "http://127.0.0.1:18080/files/missing.wav");
		service.onStartCommand(request, 0, 1);
		runNext(FileDownloader.class);
		assertTrue(await("ERROR").getStringExtra("lanlabex.exodus.app.extra.ERROR_MESSAGE").startsWith("HTTP 404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://127.0.0.1:18080/files/missing.wav").state);
	}

	@Test
	public void failedDownloadForPreviousCacheFileEndsIt() throws Exception {
		AudioCacheService service = bindAndSwitch();
		Intent request = action("DOWNLOAD");
		request.putExtra("lanlabex.exodus.app.extra.FROM_URI", "http://127.0.0.1:18080/files/missing.wav");
		service.onStartCommand(request, 0, 1);
		service.switchFile("other_cache.dat");
		runNext(FileDownloader.class);
		await("ERROR");
		assertFalse(service.isPending("http://127.0.0.1:18080/files/missing.wav"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
		AudioCacheService service = bindAndSwitch();
		download(service, action("DOWNLOAD"));
		runNext(AudioCacheSaver.class);
		File file = app.getFileStreamPath(CACHE_FILE);
		// Polls for up to about 2 s until the written file shows the DOWNLOADED state.
		for (int i = 0; i < 200 && !(file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("DOWNLOADED")); i++) {
			Thread.sleep(10);
		}
		// The saver has written the map; this change comes later, before its SAVED answer.
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		// Marking READY after the write leaves the file out of date. The ONLY_IF_CHANGED save
		// below must therefore still count this as a change, as the final READY suffix checks.
		service.setItemStatus(KEY, CacheItem.CacheState.READY);
		await("SAVED");
		Intent save = new Intent("lanlabex.exodus.app.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		save.putExtra("lanlabex.exodus.app.extra.ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 2);
		runNext(AudioCacheSaver.class);
		await("SAVED");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").endsWith("\tREADY\n"));
	}
}
