/*
 * Runnable bound to one Audio534745 screen: run removes its progress dialog, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.music.HarinderSamraSongs;

import android.widget.Toast;

final class Audio534745_TrackInfoError
implements Runnable {
    final Audio534745 activity;

     Audio534745_TrackInfoError(Audio534745 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio534745.PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
