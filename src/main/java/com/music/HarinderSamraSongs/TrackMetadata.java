package com.music.HarinderSamraSongs;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags as the track info dialog shows them.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;

    /**
     * Reads artist, album and year (or the year of the date tag) from a retriever whose data
     * source is set. Null when the file has none of them.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata m = new TrackMetadata();
        m.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        m.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        m.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // The date tag reads like "20080101T000000.000Z"; its first four digits are the year.
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (m.year == null && date != null && date.length() >= 4) {
            m.year = date.substring(0, 4);
        }

        return (m.artist == null && m.album == null && m.year == null) ? null : m;
    }
}
