package com.music.HarinderSamraSongs;

import android.widget.Toast;

final class Audio534745$19
implements Runnable {
    final Audio534745 activity;

     Audio534745$19(Audio534745 audio534745) {
        this.activity = audio534745;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
