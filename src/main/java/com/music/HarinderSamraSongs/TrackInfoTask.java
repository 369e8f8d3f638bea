package com.music.HarinderSamraSongs;

import android.os.AsyncTask;

/**
 * Base of the tasks the track info dialog runs (the screen's currentTask). Results are handed
 * out in onPostExecute, so a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    final TaskListener listener;

    TrackInfoTask(TaskListener listener) {
        this.listener = listener;
    }
}
