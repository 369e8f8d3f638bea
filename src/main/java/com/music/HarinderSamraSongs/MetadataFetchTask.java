package com.music.HarinderSamraSongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, http://host:port/7.html at the stream's host and
 * port. Its body holds "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title" (the title may hold commas). A page goes to the ResultCallback;
 * a failure goes to the ResultCallback's onError and then ends through the TaskListener.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {

    interface ResultCallback {
        void onError(String message, int code);

        void onTrackFetched(ShoutcastMetadata track);
    }

    /** The connection or the read failed. */
    static final int ERROR_IO = -1;

    /** The page is not a 7.html status line. */
    static final int ERROR_PARSE = -3;

    private final ResultCallback callback;
    private String errorMessage;
    private int errorCode;

    MetadataFetchTask(ResultCallback callback, TaskListener listener) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        String page;

        try {
            URL stream = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer 7.html only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            errorMessage = e.toString();
            return null;
        }

        ShoutcastMetadata m = parse(page);
        if (m == null) {
            errorCode = ERROR_PARSE;
            errorMessage = "Unparsable 7.html: " + page;
        }
        return m;
    }

    /**
     * The status inside the page's body, or null when it is not seven comma-separated fields with
     * six numbers first.
     */
    static ShoutcastMetadata parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }

        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        ShoutcastMetadata m = new ShoutcastMetadata();
        try {
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.status = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.uniqueListeners = Integer.parseInt(fields[4].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        m.songTitle = fields[6].trim();
        return m;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata m) {
        if (m != null) {
            callback.onTrackFetched(m);
        } else {
            callback.onError(errorMessage, errorCode);
            listener.onFinished(ShoutcastMetadata.empty());
        }
    }
}
