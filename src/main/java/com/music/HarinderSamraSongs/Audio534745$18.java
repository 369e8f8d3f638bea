package com.music.HarinderSamraSongs;

final class Audio534745$18
implements Runnable {
    final Audio534745 activity;
    final AudioItem item;

     Audio534745$18(Audio534745 audio534745, AudioItem audioItem) {
        this.activity = audio534745;
        this.item = audioItem;
    }

    /**
     * Same outcome as a null-metadata result. Dialog 2 shows only the item's title and
     * description, and every other field is cleared.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio534745.access$4900(this.activity);
        Audio534745.access$5200(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio534745.access$4700(this.activity);
        this.activity.refreshInfoDialog = true;
        this.activity.showDialog(2);
    }
}
