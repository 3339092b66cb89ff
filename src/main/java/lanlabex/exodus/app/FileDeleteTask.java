package lanlabex.exodus.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onComplete(boolean didDelete);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean didDelete = true;
		for (String path : paths) {
			didDelete &= new File(path).delete();
		}
		return didDelete;
	}

	@Override
	protected void onPostExecute(Boolean didDelete) {
		callback.onComplete(didDelete);
	}
}
