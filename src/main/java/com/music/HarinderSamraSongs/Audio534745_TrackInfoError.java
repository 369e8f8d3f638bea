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
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
