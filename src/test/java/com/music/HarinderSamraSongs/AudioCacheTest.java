/*
 * Robolectric tests of the download cache, mostly driven through the screen's
 * onContextItemSelected with the group id picking the action. They check AudioCacheService state,
 * files on disk and the broadcast actions the test collects. Each test builds a fresh TestHost and
 * calls settle after each step so queued work and broadcasts finish before the asserts. The last
 * two tests check AudioCacheMap directly: how merge combines records and how makeFilePath picks
 * unique names.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The download cache jobs, run from the screen's context menu handler against a local HTTP server:
 * /music/*.mp3 is a 40000-byte audio file, missing.mp3 a 404 and page.mp3 a text/html page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the FileDownloader extras used when a download intent is built by hand.
     */
    private static final String E = "com.music.HarinderSamraSongs.extra.";
    private HttpServer server;
    private String base;
    private TestHost host;
    private ActivityController<Audio534745> controller;
    private AudioCacheService cache;
    /**
     * Suffixes of the broadcast actions received, in arrival order; tests clear it between steps
     * to check only what the next step sends.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back for base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type is set before the branch, so the 404 answer carries one too;
            // page.mp3 gets text/html, which the cache must treat as an error.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length of 40000 is what the downloaded file's length is checked
                // against.
                exchange.sendResponseHeaders(200, 40000);
                exchange.getResponseBody().write(new byte[40000]);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
        // Empties the shared cache held by AudioCacheService under this name, so records from an
        // earlier test aren't seen.
        AudioCacheService.putCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results are in place when settle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Launches the screen and gives it, as the playlist manager does, a list of remote tracks. */
    private void start(String... names) {
        host = new TestHost();
        // The service instance the screen binds to, so its state can be read directly.
        cache = (AudioCacheService) host.services.get(AudioCacheService.class);
        controller = host.launch();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        IntentFilter filter = new IntentFilter();
        for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR".split(" ")) {
            filter.addAction("com.music.HarinderSamraSongs.AudioCache.broadcast." + action);
        }
        filter.addAction("com.music.HarinderSamraSongs.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.music.HarinderSamraSongs.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, e.g.
                // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                events.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        String[] uris = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = base + names[i];
            types[i] = "FILE";
        }
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio534745/playlist_973612_762574_534745";
        builder.setTracks(uris, names, names, types);
        Audio534745_PlaylistManager.setCurrentPlaylist(builder.build());
        // The same broadcast the playlist manager sends, so the screen picks up the playlist just
        // set as current.
        broadcasts.sendBroadcast(new Intent("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    /**
     * The menu item's id is the track index and its group id the action: 11 downloads and plays,
     * 12 downloads, 13 cancels, 18 resets the position and 19 deletes, as these tests use them.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    /**
     * The records file as text; slashes in a URI appear escaped as "\/", hence the replace in the
     * check below.
     */
    private String savedRecords() throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()), "UTF-8");
    }

    @Test
    public void downloadIsSavedThenAlreadyInCacheThenDeleted() throws Exception {
        start("song.mp3");
        String uri = base + "song.mp3";
        choose(12, 0);
        host.settle();
        File file = new File(cache.getFilePath(uri));
        // The file is named after the URI's last path segment inside the cache directory.
        assertEquals(new File(cache.currentCache.getDirectory(), "song.mp3"), file);
        assertEquals(40000, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.currentCache.getState(uri));
        assertTrue(savedRecords().contains("\"" + uri.replace("/", "\\/") + "\""));
        assertTrue(events.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));

        events.clear();
        // Asking again for a file already downloaded sends only ALREADY_IN_CACHE and starts no
        // download.
        choose(12, 0);
        host.settle();
        assertEquals("[ALREADY_IN_CACHE]", events.toString());
        // nothing is downloading, so no download notification stays up
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        choose(19, 0);
        host.settle();
        assertEquals("[DELETED]", events.toString());
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        // Every data source reports a 1000 ms length with no delay, so playback of the cached file
        // can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start("song.mp3");
        choose(11, 0);
        host.settle();
        AudioService player = (AudioService) host.services.get(AudioService.class);
        assertEquals(base + "song.mp3", player.getCurrentItem().uri);
        // The item plays from the cached file, not as a stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void noNetworkIsRefusedAndCancelStopsAQueuedDownload() {
        start("song.mp3");
        String uri = base + "song.mp3";
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the request is refused before any service starts and the URI is
        // not tracked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(12, 0);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(cache.isTracked(uri));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Two requests, but only the first started intent is taken and delivered by hand after the
        // cancel, so the download finds its record cancelled: no file, no DOWNLOADING, and only a
        // CANCELLED broadcast.
        choose(12, 0);
        choose(12, 0);
        Intent download = shadowOf(host.app).getNextStartedService();
        choose(13, 0);
        host.settle();
        host.deliver(download);
        host.settle();
        assertEquals("[CANCELLED]", events.toString());
        assertEquals(CacheItem.Status.CANCELLED, cache.currentCache.getState(uri));
        assertFalse(new File(cache.currentCache.getDirectory(), "song.mp3").exists());
        assertFalse(cache.isPendingDownload(uri));
    }

    @Test
    public void notFoundAndHtmlAnswersAreErrors() {
        // One answer is a 404 and the other is HTML, and each must end as ERROR with no file left
        // and nothing pending.
        start("missing.mp3", "page.mp3");
        choose(12, 0);
        choose(12, 1);
        host.settle();
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, cache.currentCache.getState(base + name));
            assertFalse(new File(cache.currentCache.getDirectory(), name).exists());
            assertFalse(cache.isPendingDownload(base + name));
        }
        // One ERROR broadcast per failed track, no more.
        assertEquals(2, Collections.frequency(events, "ERROR"));
    }

    @Test
    public void resetPositionClearsTheStoredPosition() {
        start("song.mp3");
        // 4200 ms stored as the playback position; group 18 sets it back to 0.
        cache.setProgress(base + "song.mp3", 4200);
        choose(18, 0);
        assertEquals(0, cache.getItem(base + "song.mp3").progress);
    }

    @Test
    public void activityCacheFileIsMergedAndDeletedOnFirstConnectOnly() throws Exception {
        // A record in the older per-screen cache file is merged into the shared cache on first
        // connect, and that file is then deleted.
        String uri = "http://127.0.0.1/old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(uri, CacheItem.Status.DOWNLOADED);
        old.save(RuntimeEnvironment.getApplication(), "Audio534745_cache.dat");
        start("song.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.currentCache.getState(uri));
        assertFalse(host.app.getFileStreamPath("Audio534745_cache.dat").exists());

        // The file is written again and the screen restarted; it survives, so the merge runs only
        // on the first connect.
        old.save(host.app, "Audio534745_cache.dat");
        controller.stop();
        controller.start();
        host.settle();
        assertTrue(host.app.getFileStreamPath("Audio534745_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        start("song.mp3");
        String uri = base + "song.mp3", path = new File(cache.currentCache.getDirectory(), "other.mp3").getPath();
        // A download started with its own cache file name goes into other.dat, not the current
        // cache, but a DOWNLOADED broadcast still goes out.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(E + "FROM_URI", uri)
                .putExtra(E + "TO_PATH", path).putExtra(E + "AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(path, other.getFilePath(uri));
        assertFalse(cache.isTracked(uri));
        assertTrue(events.contains("DOWNLOADED"));
    }

    @Test
    public void cacheSyncUncachesARecordWhoseFileIsGone() {
        start("song.mp3", "gone.mp3");
        choose(12, 0);
        choose(12, 1);
        host.settle();
        // The file is removed behind the cache's back; after the stop and start, the sync must
        // drop its record while keeping the one whose file is still there.
        assertTrue(new File(cache.getFilePath(base + "gone.mp3")).delete());
        controller.stop();
        host.settle();
        controller.start();
        // the screen starts the cache service as well as binding it, so a download outlives it
        // (Robolectric lists the bind's intent among the started ones too)
        assertEquals(2, shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> "com.music.HarinderSamraSongs.AudioCache.action.START".equals(i.getAction())).count());
        host.settle();
        assertTrue(cache.isCached(base + "song.mp3"));
        assertFalse(cache.isCached(base + "gone.mp3"));
    }

    /** Records and playlist come from their files on a launch; the sync waits for both. */
    @Test
    public void onAColdStartTheSyncRunsOnceThePlaylistAndTheCacheFileHaveLoaded() throws Exception {
        // No start(): the records and the playlist are written to their files first, so the launch
        // has to load both before syncing.
        host = new TestHost();
        cache = (AudioCacheService) host.services.get(AudioCacheService.class);
        String gone = base + "gone.mp3", played = base + "song.mp3";
        AudioCacheMap saved = new AudioCacheMap(null);
        // gone is marked downloaded with a path that has no file, and played is left PLAYING as if
        // the app stopped during playback.
        saved.setFilePath(gone, new File(saved.getDirectory(), "gone.mp3").getPath());
        saved.setDownloaded(gone, true);
        saved.setStatus(played, CacheItem.Status.PLAYING);
        saved.save(host.app, "audio_cache.dat");
        // Playlist file with the current time as its timestamp and the id used elsewhere in these
        // tests.
        Files.write(new File(host.app.getFilesDir(), "Audio534745_playlist.json").toPath(),
                ("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio534745/playlist_973612_762574_534745\",\"items\":"
                        + "[{\"uri\":\"" + gone + "\"},{\"uri\":\"" + played + "\"}]}").getBytes());
        host.launch();
        assertFalse(cache.isCached(gone));
        // The sync turns the stale PLAYING state into STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache.currentCache.getState(played));
    }

    @Test
    public void mergeKeepsBothAndTheOtherRecordWins() {
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.DOWNLOADED);
        other.setStatus("b", CacheItem.Status.QUEUED);
        // Keys found only in map are kept, and a key found in both takes the other map's record: b
        // becomes QUEUED.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getState("a"));
        assertEquals(CacheItem.Status.QUEUED, map.getState("b"));
    }

    @Test
    public void filePathsAreUniqueNamesFromTheLastSegment() throws Exception {
        Robolectric.setupService(AudioCacheService.class);
        AudioCacheMap map = new AudioCacheMap(null);
        String key = "http://h/a/my song.mp3?x=1", dir = map.getDirectory();
        // The space becomes an underscore and the query is dropped: "my song.mp3?x=1" gives
        // "my_song.mp3".
        assertEquals(new File(dir, "my_song.mp3").getPath(), map.makeFilePath(key));
        assertTrue(new File(dir, "my_song.mp3").createNewFile());
        // my_song.mp3 is taken on disk and my_song-1.mp3 by another key's record, so the next free
        // name is my_song-2.mp3.
        map.setFilePath("other", new File(dir, "my_song-1.mp3").getPath());
        assertEquals(new File(dir, "my_song-2.mp3").getPath(), map.makeFilePath(key));
        map.setFilePath(key, new File(dir, "my_song-2.mp3").getPath());
        // A key that already owns a path gets that same path back.
        assertEquals(new File(dir, "my_song-2.mp3").getPath(), map.makeFilePath(key));
        // A URI with no last segment falls back to the name "audio".
        assertEquals(new File(dir, "audio").getPath(), map.makeFilePath("http://h/"));
    }
}
