package lanlabex.exodus.app;

import android.os.AsyncTask;

/**
 * A background fetch for the track info dialog. The screens keep the running one so they can
 * cancel it; results arrive on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
