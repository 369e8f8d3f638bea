package com.music.HarinderSamraSongs;

final class Audio534745_UntaggedTrackInfo
implements Runnable {
    final Audio534745 activity;
    final AudioItem item;

     Audio534745_UntaggedTrackInfo(Audio534745 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Same outcome as a null-metadata result. The track-info dialog shows only the item's title
     * and description, and every other field is cleared.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio534745.PROGRESS_DIALOG);
        this.activity.pendingAudioItem = null;
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio534745.TRACK_INFO_DIALOG);
    }
}
