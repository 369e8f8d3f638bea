package com.music.HarinderSamraSongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL. Tags go to the TrackInfoListener; a file without tags,
 * or one that can't be read, ends through the TaskListener.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoListener infoListener;

    MetadataTask(TrackInfoListener infoListener, TaskListener listener) {
        super(listener);
        this.infoListener = infoListener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata m) {
        if (m != null) {
            infoListener.onTrackInfo(m);
        } else {
            listener.onFinished(ShoutcastMetadata.empty());
        }
    }
}
