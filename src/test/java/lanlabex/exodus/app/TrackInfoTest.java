/*
 * Robolectric tests that run the app's info-fetch and metadata tasks and its ringtone service
 * against local HTTP servers and shadowed Android media APIs. Each test routes its outcome into
 * the shared results list through the listener, the callback or a broadcast receiver. It then
 * calls await with the number of entries it expects and reads them back by position. JUnit creates
 * a new instance for each test method, so every test starts with an empty list.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.google.common.io.ByteStreams;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import lanlabex.exodus.stubs.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Asset folder holding tone_333553.wav; the tests use it to open the asset and also pass it to
	 * SetRingtoneService as AUDIO_FOLDER.
	 */
	private static final String FOLDER = "Audio333553/playlist_811853_725917_333553";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Tests read entries by index, so the order of additions matters: a failure adds two entries,
	 * a download adds one, and a metadata result adds two.
	 */
	private final List<Object> results = new ArrayList<>();

	/**
	 * The failure tests await three entries: html and code from onDownloadFailed, then a third
	 * from a later onDownloaded, which they expect to be TrackInfo.empty().
	 */
	private final InfoFetchTask.DownloadListener listener = new InfoFetchTask.DownloadListener() {
		@Override
		public void onDownloadFailed(String html, int code) {
			results.add(html);
			results.add(code);
		}

		@Override
		public void onDownloaded(TrackInfo info) {
			results.add(info);
		}
	};

	/**
	 * The "done" marker makes each callback add two entries even when metadata is null, so
	 * await(2) still completes in untaggedTrackGivesNoMetadata.
	 */
	private final MetadataCallback callback = new MetadataCallback() {
		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			results.add(metadata);
			results.add("done");
		}
	};

	/**
	 * Runs at most 200 rounds of idling the main looper and sleeping 25 ms, about 5 seconds in
	 * all, and stops early once count is reached. It then asserts the exact size, so a slow task
	 * fails here rather than in an index lookup.
	 */
	private void await(int count) throws InterruptedException {
		for (int i = 0; i < 200 && results.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(count, results.size());
	}

	/**
	 * Closes the stream even if reading fails; both sides of the ringtone byte comparison go
	 * through this.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			return ByteStreams.toByteArray(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void statusPageBecomesTrackInfo() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports. The two-argument
		// constructor supplies the song "Local Radio Song", 128 kbps and 32 max listeners, which
		// the assertions below expect.
		RadioServer server = new RadioServer(0, new File("stubs/www")).start();
		try {
			new InfoFetchTask(listener).execute("http://127.0.0.1:" + server.getPort() + "/live");
			await(1);
		} finally {
			// Stopping in finally keeps the server's threads from outliving a failed await.
			server.stop();
		}
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Local Radio Song", info.getSongTitle());
		assertEquals(1, info.status);
		// Status 1 follows from the stub's rule that 0 current listeners is below the maximum of
		// 32.
		assertEquals(0, info.currentListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void unreadablePageReportsStreamUrl() throws Exception {
		// This server has no contexts, so it answers every path with 404 and the page cannot be
		// read; the test expects failure code -1 for this case.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		try {
			new InfoFetchTask(listener).execute(url);
			await(3);
		} finally {
			server.stop(0);
		}
		assertEquals(url, results.get(0));
		assertEquals(-1, results.get(1));
		assertSame(TrackInfo.empty(), results.get(2));
	}

	@Test
	public void refusedConnectionReportsStreamUrl() throws Exception {
		// Binding and then closing the socket yields a port with nothing listening, so the
		// connection is refused; the test expects code -3 for this case.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
		socket.close();
		new InfoFetchTask(listener).execute(url);
		await(3);
		assertEquals(url, results.get(0));
		assertEquals(-3, results.get(1));
		assertSame(TrackInfo.empty(), results.get(2));
	}

	@Test
	public void assetTagsBecomeMetadata() throws Exception {
		// Every file descriptor is mapped to the key "tone", so the metadata registered below is
		// what the shadow returns for the asset opened by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
		DataSource tone = DataSource.toDataSource("tone");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		new AssetMetadataTask(callback).execute(context.getAssets().openFd(FOLDER + "/tone_333553.wav"));
		await(2);
		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals("Artist", metadata.artist);
		assertEquals("Album", metadata.album);
		assertEquals("1999", metadata.year);
	}

	@Test
	public void untaggedTrackGivesNoMetadata() throws Exception {
		// No metadata is registered for this URL, so the shadow has no tags to report and the test
		// expects null.
		new UrlMetadataTask(callback).execute("http://127.0.0.1:1/files/remote_tone.wav");
		await(2);
		assertNull(results.get(0));
	}

	@Test
	public void assetBecomesDefaultRingtone() throws Exception {
		// Registering both the success and the error action lets await end on either outcome; the
		// assertion then tells them apart.
		IntentFilter filter = new IntentFilter("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET");
		filter.addAction("lanlabex.exodus.app.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		// Registers the wav extension in the shadowed MIME map so a type can be looked up for the
		// asset's name.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("tone_333553.wav", "Tone", "", AudioItem.TrackType.ASSET));
		intent.putExtra("lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// startCommand passes flags 0 and startId 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		await(1);
		assertEquals("lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET", results.get(0));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// The ringtone must be stored as an external audio media entry, and its content must match
		// the asset byte for byte.
		assertTrue(ringtone.toString().startsWith("content://media/external/audio/media/"));
		assertArrayEquals(read(context.getAssets().open(FOLDER + "/tone_333553.wav")),
				read(context.getContentResolver().openInputStream(ringtone)));
	}
}
