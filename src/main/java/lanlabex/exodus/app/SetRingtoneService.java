/*
 * Each request runs on the IntentService worker thread, and requests run one after another.
 * onHandleIntent opens the track, save writes it into shared storage and returns its media store
 * address, and only then does that address become the default sound. Any IOException or
 * RuntimeException along the way turns the single reply into ERROR.
 */
package lanlabex.exodus.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extras that the caller's intent carries: the track, an optional asset folder and a
	 * RingtoneManager type.
	 */
	private static final String EXTRA_AUDIO_ITEM = "lanlabex.exodus.app.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "lanlabex.exodus.app.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "lanlabex.exodus.app.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "lanlabex.exodus.app.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "lanlabex.exodus.app.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// When no type is given, TYPE_RINGTONE is used.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_RINGTONE_SET;
		try {
			InputStream in;
			// For an asset, a non-empty folder is put in front of the uri, so folder "tones" with
			// uri "bell.ogg" opens "tones/bell.ogg". Any other item is read from its uri as a URL.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			} else {
				in = new URL(item.uri).openStream();
			}
			// The input is closed in the finally block even when save fails; save closes its own
			// output through copy.
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			// A missing item extra (NullPointerException), a malformed URL or a media store
			// refusal all end here and send ERROR instead of RINGTONE_SET.
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		// With CATEGORY_DEFAULT on the intent, a receiver's filter must list that category too, or
		// the broadcast will not match it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// From Android 10 the media store creates the file itself; before, the app writes it and registers its path.
	private Uri save(InputStream in, AudioItem item, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		String directory = getDirectory(type);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		// Each of the three standard types sets exactly one flag; any other type is stored in the
		// ringtone folder with all three flags false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		// On Android 10 and later, the row is inserted first with a relative path, and the bytes
		// are then written through the content URI it returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("Media store refused " + name);
			}
			copy(in, getContentResolver().openOutputStream(uri));
		} else {
			// Before Android 10, the result of mkdirs is ignored. If the folder still does not
			// exist, FileOutputStream throws FileNotFoundException, which onHandleIntent reports
			// as ERROR.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			// Here the file already exists, so the media store is given its absolute path instead.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("Media store refused " + file);
			}
		}
		return uri;
	}

	/**
	 * Copies in 8 KB blocks until read returns -1. It always closes out, even after a failed
	 * write, but leaves in open for its caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Maps a RingtoneManager type to a public folder name; every type other than notification or
	 * alarm maps to the ringtone folder.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
