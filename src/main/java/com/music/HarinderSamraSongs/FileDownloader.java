/*
 * Runs each download request in turn on the IntentService worker thread, while CANCEL requests are
 * caught in onStartCommand on the main thread and recorded in cancelTimes. The worker checks that
 * map before connecting and again before every buffer read, so a cancel can stop a download that
 * is already running. Every broadcast is built by event, which copies all of the request's extras
 * onto it. A run goes from DOWNLOADING through PROGRESS events and ends in exactly one of
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.music.HarinderSamraSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras (FROM_URI, TO_PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME...) so AudioCacheService knows which download it was.
 * A cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Extra keys are this prefix plus a name, such as EXTRA + "FROM_URI"; broadcast actions are
     * BROADCAST plus the event name.
     */
    private static final String EXTRA = "com.music.HarinderSamraSongs.extra.";
    private static final String BROADCAST = "com.music.HarinderSamraSongs.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.music.HarinderSamraSongs.FileDownloader.action.CANCEL";

    /** FROM_URI -> TIMESTAMP of its last CANCEL: a download requested at or before it is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate before any intent arrives, then used from the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here on the main thread: in onHandleIntent it would only be reached after
        // the download it cancels. It still goes on to super so the queue and stopSelf stay in
        // step; onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A CANCEL without a TIMESTAMP uses the current time, so it cancels every download of
            // that URI requested up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null intent has nothing to download, and a CANCEL was already recorded in
        // onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        // A request queued behind its own cancel is reported without opening a connection.
        if (isCancelled(request)) {
            broadcastManager.sendBroadcast(event("CANCELLED", request));
            return;
        }
        broadcastManager.sendBroadcast(event("DOWNLOADING", request));

        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A missing TO_PATH gives an empty path, so FileOutputStream throws and the request ends
        // as ERROR.
        File file = new File(toPath != null ? toPath : "");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // A non-2xx status or refused type is caught before the output file is opened.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + fromUri;
            } else if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type " + type + " " + fromUri;
            } else {
                // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
                long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    long done = 0, lastProgress = System.currentTimeMillis();
                    // The cancel check runs before each read, so a cancel stops the copy within
                    // one 16 KB buffer.
                    for (int n; !(cancelled = isCancelled(request)) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // progress every half second, and once at the end
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            broadcastProgress(request, done, total);
                        }
                    }
                    // A cancelled copy gets no final PROGRESS; it ends with CANCELLED below.
                    if (!cancelled) {
                        broadcastProgress(request, done, total);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A null FROM_URI also ends here, because new URL(null) throws MalformedURLException.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Removes any partial file; if the file was never created, the delete does nothing.
        if (cancelled || error != null) {
            file.delete();
            broadcastManager.sendBroadcast(cancelled ? event("CANCELLED", request)
                    : event("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            broadcastManager.sendBroadcast(event("DOWNLOADED", request));
        }
    }

    private boolean isCancelled(Intent request) {
        // String.valueOf turns a null URI into "null", because ConcurrentHashMap.get throws on a
        // null key.
        Long cancelTime = cancelTimes.get(String.valueOf(request.getStringExtra(EXTRA + "FROM_URI")));
        // With a cancel at time 1000, a request stamped 900 or 1000 is cancelled, while one
        // stamped 1100 runs. A request with no TIMESTAMP counts as 0, so any cancel of its URI
        // stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    /** A type such as "text/html; charset=utf-8" is refused by "text/html". */
    private static boolean isUnacceptable(String type, List<String> unacceptable) {
        if (type != null && unacceptable != null) {
            for (String refused : unacceptable) {
                // The match is a case-insensitive prefix, so "audio" would also refuse
                // "audio/mpeg".
                if (type.toLowerCase().startsWith(refused.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        broadcastManager.sendBroadcast(event("PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private static Intent event(String name, Intent request) {
        // Copying the request's extras lets receivers match the event by FROM_URI or TO_PATH.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
