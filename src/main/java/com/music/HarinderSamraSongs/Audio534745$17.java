package com.music.HarinderSamraSongs;

final class Audio534745$17
implements TrackInfoListener {
    final Audio534745 activity;
    final AudioItem item;

     Audio534745$17(Audio534745 audio534745, AudioItem audioItem) {
        this.activity = audio534745;
        this.item = audioItem;
    }

    /**
     * Fills the info fields from the fetched metadata, then replaces dialog 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Audio534745.access$4900(this.activity);
        this.activity.infoTitle = this.item.title;
        // Null metadata still opens the dialog. Artist, album and year are blanked so values from
        // an earlier item don't show.
        if (trackMetadata != null) {
            this.activity.infoArtist = trackMetadata.artist;
            this.activity.infoAlbum = trackMetadata.album;
            this.activity.infoYear = trackMetadata.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // All fields are set before refreshInfoDialog and showDialog, so the dialog reads the
        // current item.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio534745.access$4700(this.activity);
        this.activity.refreshInfoDialog = true;
        Audio534745.access$5200(this.activity);
        this.activity.showDialog(2);
    }
}
