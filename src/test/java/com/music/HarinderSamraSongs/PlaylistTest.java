/*
 * These tests cover the playlist manager service, which loads, expands, saves and cancels work on
 * the playlist JSON file in app storage. They also cover how the screen's list shows and moves the
 * selection, and how Playlist picks next and previous tracks and expands M3U entries. Results come
 * from the manager's local broadcasts, recorded in heard as the action suffix plus ":" and the
 * STATUS extra when present. Some tests launch the screen through TestHost and read rows after a
 * forced layout. Others build the manager with Robolectric and call onHandleIntent directly, so
 * each call runs in order on the test thread. write() produces a file with a chosen timestamp, the
 * fixed ID and raw item JSON, and this drives the age checks.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The track list and the playlist file, with its selection and modes, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's broadcasts (P + "broadcast." + name) and its actions (P +
     * "action." + name).
     */
    private static final String P = "com.music.HarinderSamraSongs.Audio534745.PlaylistManager.";
    /**
     * Prefix of the manager's extras, such as FILENAME, STATUS and MAX_AGE_MILLISECS.
     */
    private static final String X = "com.music.HarinderSamraSongs.PlaylistManager.extra.";
    private static final String ID = "Audio534745/playlist_973612_762574_534745";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms in one day.
     */
    private static final long DAY = 86400000L;

    private final TestHost host = new TestHost();
    private final File file = new File(host.app.getFilesDir(), "Audio534745_playlist.json");
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String status = i.getStringExtra(X + "STATUS");
                // P.length() + 10 also skips "broadcast.", which is 10 characters long. A
                // NOT_LOADED broadcast with STATUS NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(i.getAction().substring(P.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheFile() {
        ActivityController<Audio534745> first = host.launch();
        // With no file yet, the load reports NOT_FOUND, the list is expanded from resources and
        // then saved, giving four rows.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Morning Tune", "Evening Tune", "Night Tune", "Dawn Tune"), rows(first.get()));
        assertTrue(file.exists());

        // The second launch finds the saved file, loads it, then saves again; the status ends as
        // SAVED.
        restart(first);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistState.SAVED, Audio534745_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aHandWrittenFileIsShownUntilItIsADayOld() throws Exception {
        // A current timestamp makes the file fresh, so its two entries are shown as written
        // instead of the four resource tracks.
        write(System.currentTimeMillis(), "[{\"uri\":\"track4.wav\",\"title\":\"Hand Tune\"},{\"uri\":\"track1.wav\",\"title\":\"Old Tune\"}]");
        ActivityController<Audio534745> screen = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Hand Tune", "Old Tune"), rows(screen.get()));

        screen.pause().stop().destroy();
        host.settle();
        // A timestamp two days back is older than the launch accepts, so the load reports STALE
        // and the resources are expanded again, giving four rows.
        write(System.currentTimeMillis() - 2 * DAY, "[{\"uri\":\"track4.wav\",\"title\":\"Hand Tune\"}]");
        heard.clear();
        screen = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(4, rows(screen.get()).size());
    }

    @Test
    public void theAgeCheckTakesOldAndFutureFilesAsStaleUnlessTheMaximumIsZero() throws Exception {
        Audio534745_PlaylistManager manager = manager();
        long now = System.currentTimeMillis();
        // Each case is {file timestamp, maximum age, expected status}. An hour old with a one-day
        // maximum is FRESH, two days old is STALE, and an hour in the future is STALE. A maximum
        // of 0 lets the two-day-old file count as FRESH.
        Object[][] cases = {{now - 3600000, DAY, PlaylistState.FRESH}, {now - 2 * DAY, DAY, PlaylistState.STALE},
                {now + 3600000, DAY, PlaylistState.STALE}, {now - 2 * DAY, 0L, PlaylistState.FRESH}};
        for (Object[] c : cases) {
            write((Long) c[0], "[]");
            // The status is read from the manager after each synchronous load.
            manager.onHandleIntent(intent("LOAD", file.getName()).putExtra(X + "MAX_AGE_MILLISECS", (Long) c[1]));
            assertEquals(c[2], Audio534745_PlaylistManager.getStatus(manager));
        }
    }

    @Test
    public void anEmptyNameOrABadFileReportsErrors() throws Exception {
        Audio534745_PlaylistManager manager = manager();
        // An empty name for LOAD, a file that is not JSON and an empty name for SAVE together give
        // exactly these three broadcasts, in this order.
        manager.onHandleIntent(intent("LOAD", ""));
        Files.write(file.toPath(), "no playlist".getBytes());
        manager.onHandleIntent(intent("LOAD", file.getName()));
        manager.onHandleIntent(intent("SAVE", ""));
        // Delivers the queued local broadcasts before heard is checked.
        TestHost.idle();
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_SAVING"), heard);
    }

    @Test
    public void cancelStopsTheExpandAndTheLoad() {
        Audio534745_PlaylistManager manager = manager();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = ID;
        Playlist staged = builder.build();
        // The staged list is set as current so the test can show that the cancelled work leaves it
        // in place.
        Audio534745_PlaylistManager.setCurrentPlaylist(staged);
        // CANCEL goes through onStartCommand before either handled intent, and both the expand and
        // the load that follow report cancellation.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("EXPAND", file.getName())
                .putExtra(X + "FILES_RES_ID", R.array.Audio534745_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio534745_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio534745_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio534745_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        manager.onHandleIntent(intent("LOAD", file.getName()));
        TestHost.idle();
        assertEquals("ERROR:CANCELLED_EXPANDING", heard.get(0));
        assertEquals("ERROR:CANCELLED_LOADING", heard.get(heard.size() - 1));
        // The staged list is still current and no file was written, although the expand asked to
        // save.
        assertTrue(Audio534745_PlaylistManager.getCurrentPlaylist() == staged && !file.exists());
    }

    @Test
    public void shuffleAndRepeatFromButtonAndMenuLastOverARestart() {
        ActivityController<Audio534745> screen = host.launch();
        // Shuffle button, repeat button, then the menu's repeat-all entry; the shuffle order is
        // taken after these.
        screen.get().findViewById(R.id.indicator_shuffle).performClick();
        screen.get().findViewById(R.id.indicator_repeat).performClick();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        List<Integer> order = adapter(screen.get()).list.shuffleOrder;

        Playlist restarted = adapter(restart(screen)).list;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.repeatMode);
        // After a restart, both modes and the same shuffle order come back from the saved file
        // rather than from a new shuffle.
        assertEquals(order, restarted.shuffleOrder);
    }

    @Test
    public void prevAndNextWithNothingPlayingMoveTheMarkedSelection() {
        Audio534745 screen = host.launch().get();
        Playlist list = adapter(screen).list;
        // Three nexts and a prev with nothing playing end on index 1, the row then drawn bold.
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev}) {
            screen.findViewById(id).performClick();
            host.settle();
        }
        assertEquals(1, list.getCurrentIndex());
        // Called for its layout, so the RecyclerView has child views for getChildAt.
        rows(screen);
        TextView row = (TextView) recycler(screen).getChildAt(1);
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
        // With the player state set to Paused, the current row is redrawn with a pause mark before
        // the title.
        list.playerState = AudioService.State.Paused;
        assertEquals("❚❚ Evening Tune", rows(screen).get(1));

        row.performClick();
        // A row click starts a service whose intent carries that row's index, here 1.
        assertEquals(1, shadowOf(host.app).getNextStartedService().getIntExtra("com.music.HarinderSamraSongs.extra.TRACK_INDEX", -1));
    }

    @Test
    public void anM3uEntryBecomesItsTracksAndACancelDuringTheReadDropsTheResult() throws Exception {
        // Port 0 takes any free port; the real one is read back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array lets the handler see an expander that is assigned after the handler is
        // created.
        Playlist.PlaylistExpander[] cancelling = {null};
        server.createContext("/", exchange -> {
            if (cancelling[0] != null) {
                // When set, the expander is cancelled while its request is being answered, that
                // is, during the read.
                cancelling[0].cancel();
            }
            byte[] body = "#EXTM3U\n#EXTINF:5,Far Tune\nfar.mp3\nsub/near.mp3\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A local track, an M3U from assets and a remote M3U served by the server above.
        String[] files = {"track1.wav", "more.m3u", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"};
        String[] titles = {"One", "More", "Far"};
        String[] types = {"FILE", "PLAYLIST", "PLAYLIST"};
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null);
            expander.context = host.app;
            Playlist playlist = expander.expand(files, titles, titles, types).toPlaylist();
            List<String> got = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                got.add(item.uri + "=" + item.title);
            }
            // The local entry is kept as it is, and more.m3u becomes two tracks. The remote list's
            // EXTINF line gives far.mp3 its title. An entry without EXTINF takes its file name as
            // title: sub/near.mp3 becomes near.mp3.
            assertEquals(Arrays.asList("track1.wav=One", "track3.wav=Night Tune", "track4.wav=Dawn Tune",
                    "far.mp3=Far Tune", "sub/near.mp3=near.mp3"), got);
            assertTrue(Playlist.isExpandable(host.app));

            cancelling[0] = new Playlist.PlaylistExpander(ID, null);
            cancelling[0].context = host.app;
            // Cancelled during the remote read, this expander yields null from toPlaylist, so the
            // partial result is dropped.
            assertNull(cancelling[0].expand(files, titles, titles, types).toPlaylist());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nextFollowsEachRepeatModeAndTheShuffleOrder() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.setTracks(new String[] {"a", "b", "c"}, new String[3], new String[3], new String[] {"FILE", "FILE", "FILE"});
        Playlist p = builder.build();
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        // With repeat off, manual next gives 0, 1, 2 and then -1 past the end.
        assertEquals(Arrays.asList(0, 1, 2, -1), Arrays.asList(p.next(manual), p.next(manual), p.next(manual), p.next(manual)));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The ended track's index, 2, is returned again, but a manual next under ONE_TRACK still
        // gives -1.
        assertEquals(Arrays.asList(2, -1), Arrays.asList(p.next(Playlist.AdvanceReason.TRACK_ENDED), p.next(manual)));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from the end gives 0, and previous from 0 gives 2.
        assertEquals(Arrays.asList(0, 2), Arrays.asList(p.next(manual), p.previous()));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        // Sorted, the shuffle order must hold each index exactly once.
        assertEquals(Arrays.asList(0, 1, 2), order);
        p.setCurrentIndex(p.shuffleOrder.get(2));
        // From the last entry of the shuffle order, next follows that order and wraps under
        // ALL_TRACKS to its first two entries.
        assertEquals(Arrays.asList(p.shuffleOrder.get(0), p.shuffleOrder.get(1)), Arrays.asList(p.next(manual), p.next(manual)));
    }

    private Audio534745 restart(ActivityController<Audio534745> screen) {
        // The old screen is destroyed and settled before the launch, so the next launch reads what
        // was saved; heard then holds only the new launch's broadcasts.
        screen.pause().stop().destroy();
        host.settle();
        heard.clear();
        return host.launch().get();
    }

    private Audio534745_PlaylistManager manager() {
        // Created but never started, so tests call onHandleIntent or onStartCommand themselves.
        return Robolectric.buildService(Audio534745_PlaylistManager.class).create().get();
    }

    private static Intent intent(String action, String name) {
        // A null name still puts a FILENAME extra, with a null value.
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", name);
    }

    private void write(long timestamp, String items) throws Exception {
        // {"timestamp":…,"id":ID,"items":…}, with the items text inserted as given.
        Files.write(file.toPath(), ("{\"timestamp\":" + timestamp + ",\"id\":\"" + ID + "\",\"items\":" + items + "}").getBytes());
    }

    private static RecyclerView recycler(Audio534745 screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static PlaylistAdapter adapter(Audio534745 screen) {
        return (PlaylistAdapter) recycler(screen).getAdapter();
    }

    /** Lays the list out as the screen would and reads its rows. */
    private static List<String> rows(Audio534745 screen) {
        RecyclerView recycler = recycler(screen);
        // Re-binding first makes rows reflect state changed behind the adapter, such as
        // playerState.
        recycler.getAdapter().notifyDataSetChanged();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
