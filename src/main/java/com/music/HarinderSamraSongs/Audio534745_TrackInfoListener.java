package com.music.HarinderSamraSongs;

final class Audio534745_TrackInfoListener
implements TrackInfoListener {
    final Audio534745 activity;
    final AudioItem item;

     Audio534745_TrackInfoListener(Audio534745 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Fills the info fields from the fetched metadata, then replaces the progress dialog with the
     * track-info dialog.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.activity.removeDialog(Audio534745.PROGRESS_DIALOG);
        this.activity.pendingAudioItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata still opens the dialog. Artist, album and year are blanked so values from
        // an earlier item don't show.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // All fields are set before showingTrackInfo and showDialog, so the dialog reads the
        // current item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.currentTask = null;
        this.activity.showDialog(Audio534745.TRACK_INFO_DIALOG);
    }
}
