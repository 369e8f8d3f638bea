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
        // Only error codes -3 and -1 store the stream's URI on the activity, so the next open of
        // this stream skips the fetch. Every other code is ignored.
        if (pageResponseCode != -3 && pageResponseCode != -1) {
            return;
        }
        this.activity.lastBadHtml = this.item.uri;
    }

    @Override
    public final void onTrackFetched(ShoutcastMetadata track) {
        this.activity.showTrackInfo(this.item, track);
    }
}
