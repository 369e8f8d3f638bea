package com.music.HarinderSamraSongs;

/**
 * Metadata fetch callback bound to one activity and one item.
 */
final class Audio534745_StreamInfoCallback
implements MetadataFetchTask.ResultCallback {
    final Audio534745 activity;
    final AudioItem item;

     Audio534745_StreamInfoCallback(Audio534745 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int pageResponseCode) {
        // Only parse and I/O errors store the stream's URI on the activity, so the next open of
        // this stream skips the fetch. Every other code is ignored.
        if (pageResponseCode != MetadataFetchTask.ERROR_PARSE && pageResponseCode != MetadataFetchTask.ERROR_IO) {
            return;
        }
        this.activity.lastBadHtml = this.item.uri;
    }

    @Override
    public final void onTrackFetched(ShoutcastMetadata track) {
        this.activity.showTrackInfo(this.item, track);
    }
}
