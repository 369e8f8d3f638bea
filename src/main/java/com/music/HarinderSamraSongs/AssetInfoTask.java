package com.music.HarinderSamraSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags from the descriptor it is given (and closes it). Tags go to the
 * TrackInfoListener; a file without tags ends through the TaskListener.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoListener infoListener;

    AssetInfoTask(TrackInfoListener infoListener, TaskListener listener) {
        super(listener);
        this.infoListener = infoListener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a file it can't read; that is a file without tags.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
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
