/*
 * Drives the track-info action from the player screen's context menu and checks the dialog it
 * opens. A local HttpServer on a free loopback port serves a Shoutcast-style 7.html status page,
 * and its handler can be held on a latch so that a fetch stays in flight. add appends an item to
 * the current playlist and broadcasts a reload, trackInfo selects menu group 6 for an index, and
 * infoDialog polls until an AlertDialog shows and then lists its visible sections. Tags for assets
 * and files come from Robolectric's metadata retriever shadow. The last test calls
 * MetadataFetchTask directly.
 */
package com.music.HarinderSamraSongs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Track info from the context menu (group 6), and the 7.html rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * volatile because the test thread sets the page while the server's handler thread reads it.
     */
    private volatile String page;
    /**
     * Counts requests to the status page, so a test can wait until a fetch has actually reached
     * the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A one-shot latch. tearDown always opens it, so a handler held on it cannot keep blocking
     * after a test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * When set before a fetch, the handler waits on release before it answers.
     */
    private volatile boolean hold;
    private ActivityController<Audio534745> screen;
    private Audio534745 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; stream() and the remote URI read it back from
        // the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                if (hold) release.await();
            } catch (InterruptedException ignored) {
            }
            // The length of the encoded bytes is sent as the content length, so the header matches
            // the body exactly.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        screen = new TestHost().launch();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        // The latch is opened before stopping, so a handler still waiting in await returns instead
        // of hanging the stop.
        release.countDown();
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Adds an item to the loaded playlist, as a reloaded playlist file would bring it. */
    private int add(String uri, AudioItem.Type type) {
        // Changes the shared current playlist in place. The broadcast makes the screen reload it,
        // idle delivers that broadcast on the main looper, and the new item's index is the last
        // position.
        Playlist playlist = Audio534745_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(new AudioItem(uri, "Radio Stub", "A test stream", type));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.music.HarinderSamraSongs.Audio534745.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        TestHost.idle();
        return playlist.size() - 1;
    }

    private void trackInfo(int index) {
        // The menu item id carries the track index, and group 6 selects the track-info action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each round so that results
     * posted from background work, such as shown dialogs and toasts, get run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            TestHost.idle();
        }
    }

    /** Waits for the info dialog and returns its shown sections as "id=text". */
    private List<String> infoDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // The order of these ids fixes the order of the returned list, which the string
        // comparisons in the tests depend on; hidden sections are left out, so a missing tag
        // shortens the list.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(activity.getResources().getResourceEntryName(id) + "=" + view.getText());
            }
        }
        return shown;
    }

    @Test
    public void assetWithTagsShowsArtistAlbumAndYear() throws Exception {
        // The asset's descriptor is opened by the screen; key it by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Stub Album");
        // Only the year of this date, 1999, is expected in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "19991231T000000.000Z");
        afd.close();

        trackInfo(0);

        List<String> shown = infoDialog();
        // The description comes from index 0 of the descriptions array, the same index as the
        // track, and no shoutcast section is shown for an asset.
        assertEquals("[title_text=Morning Tune, artist_text=Stub Artist, album_text=Stub Album, year_text=1999, "
                + "description_text=" + activity.getResources().getStringArray(R.array.Audio534745_track_descriptions)[0] + "]",
                shown.toString());
    }

    @Test
    public void assetWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        // No metadata is registered for track 1, so only the title and description sections may
        // appear.
        trackInfo(1);

        List<String> shown = infoDialog();
        assertEquals(2, shown.size());
        assertEquals("title_text=Evening Tune", shown.get(0));
        assertTrue(shown.get(1).startsWith("description_text="));
    }

    @Test
    public void turningTheScreenWhileAnAssetIsReadReadsItAgainBeforeTheListHasArrived() throws Exception {
        trackInfo(1);
        // Android restores the progress dialog from the saved state, before the playlist is back.
        // Robolectric keeps shown dialogs in its shadow, so their saved-state entries go in by hand.
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        Bundle dialogs = new Bundle();
        // Id 3 is the saved dialog that the existing comment calls the progress dialog; its empty
        // bundle is enough to have the restored activity recreate it.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // The new screen gets the same intent and the prepared state, and infoDialog polls this
        // instance, so the title must come from a read that the restored screen starts itself.
        activity = Robolectric.buildActivity(Audio534745.class, activity.getIntent()).setup(state).get();

        assertEquals("title_text=Evening Tune", infoDialog().get(0));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The shadow keys remote sources by URI string, so the artist appears only if the screen
        // passes this exact URL to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Remote Artist");
        trackInfo(add(uri, AudioItem.Type.FILE));

        assertTrue(infoDialog().contains("artist_text=Remote Artist"));
    }

    @Test
    public void assetThatCannotBeOpenedToastsFailure() throws Exception {
        // No asset named missing.wav exists, so opening it fails and a toast is expected instead
        // of a dialog.
        trackInfo(add("missing.wav", AudioItem.Type.FILE));

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        // The fields are current listeners, status, peak, max, unique listeners, bitrate and song
        // title. 1 shows as "Stream is online", and the comma inside the title survives.
        page = "<html><body>3,1,5,32,2,128,Stub Artist - Song, Live</body></html>";
        trackInfo(add(stream(), AudioItem.Type.LIVE_STREAM));

        String nl = System.lineSeparator();
        // The item title and the song title are joined by a blank line, and every line break uses
        // the platform line separator.
        assertEquals("[title_text=Radio Stub" + nl + nl + "Stub Artist - Song, Live, shoutcast_text=Stream is online" + nl
                + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 5" + nl + "Max listeners: 32" + nl
                + "Bitrate: 128 kbps, description_text=A test stream]", infoDialog().toString());
    }

    @Test
    public void liveStreamWithItsServerDownShowsTheTitleAndIsNotFetchedAgain() throws Exception {
        String uri = stream();
        int index = add(uri, AudioItem.Type.LIVE_STREAM);
        server.stop(0);

        trackInfo(index);
        assertEquals("[title_text=Radio Stub, description_text=A test stream]", infoDialog().toString());
        // The failed fetch records its URI, which the second request below checks before fetching.
        assertEquals(uri, activity.lastBadHtml);

        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(index);
        // Asking again for the URI that failed starts no task, yet the dialog still shows the
        // title and description.
        assertNull("no fetch started", activity.currentTask);
        assertEquals("[title_text=Radio Stub, description_text=A test stream]", infoDialog().toString());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        hold = true;
        page = "<html><body>1,1,1,32,1,128,Song</body></html>";
        trackInfo(add(stream(), AudioItem.Type.LIVE_STREAM));
        // The task is captured now, because the screen clears currentTask once the task ends.
        TrackInfoTask task = activity.currentTask;
        // Waiting for the hit ensures the request is blocked inside the server before the dialog
        // is cancelled.
        await(() -> hits.get() == 1);

        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        TestHost.idle();
        assertTrue(task.isCancelled());
        // Releasing the handler lets the blocked request return, so the cancelled task can reach
        // FINISHED.
        release.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertNull(activity.currentTask);
        assertNull(activity.pendingAudioItem);
        // The progress dialog is still the latest one, so the cancelled fetch opened no info
        // dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusPageParsingAndErrorCodes() throws Exception {
        // After six numeric fields, everything else is the song title, commas included, so "A, B,
        // C" stays whole.
        ShoutcastMetadata m = MetadataFetchTask.parse("<HTML><BODY>4,0,6,50,3,64,A, B, C</BODY></HTML>");
        assertEquals("4 0 6 50 3 64 A, B, C", m.currentListeners + " " + m.status + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
        // Six fields, a non-numeric count or a page without the html and body wrapper each make
        // parse return null.
        assertNull(MetadataFetchTask.parse("<html><body>4,1,6,50,3</body></html>"));
        assertNull(MetadataFetchTask.parse("<html><body>x,1,6,50,3,64,Song</body></html>"));
        assertNull(MetadataFetchTask.parse("4,1,6,50,3,64,Song"));

        // An unparsable page is -3 and ends with empty metadata; a refused connection is -1.
        page = "<html><body>Not a status page</body></html>";
        String uri = stream();
        assertEquals("-3 empty", fetch(uri));
        server.stop(0);
        assertEquals("-1 empty", fetch(uri));
    }

    /**
     * Appends the error code, or "page" on success, then " empty" when the final result is the
     * very instance returned by ShoutcastMetadata.empty(); the == compares identity. await stops
     * at the first append, so a result like "-3 empty" needs both callbacks to run before the next
     * check.
     */
    private String fetch(String uri) throws InterruptedException {
        StringBuilder result = new StringBuilder();
        MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
            @Override
            public void onError(String message, int code) {
                result.append(code);
            }

            @Override
            public void onTrackFetched(ShoutcastMetadata track) {
                result.append("page");
            }
        };
        new MetadataFetchTask(callback, r -> result.append(r == ShoutcastMetadata.empty() ? " empty" : " other")).execute(uri);
        await(() -> result.length() > 0);
        return result.toString();
    }
}
