/*
 * These tests drive AudioService from the launched screen and check the results: through list
 * rows, buttons, options and context menus, and through play intents delivered straight to the
 * service. Each test looks at the service state, the screen's text views and the ordered names of
 * the local broadcasts the service sends. start() fixes every track at 3000 ms with a 100 ms
 * prepare, records the broadcasts into heard, launches the screen and then clears what the launch
 * produced. Time passes through run, which idles the main looper for a span and then calls
 * host.settle. Expectations such as a track ending after 3100 ms follow from those fixed lengths.
 * The helpers tap, click and context also settle after acting, so work they start has been handed
 * over before the asserts.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the screen through AudioService, its controls, repeat and sharing, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every broadcast action the receiver listens for; a recorded name is the action
     * with this prefix cut off, such as "POSITION_CHANGED".
     */
    private static final String B = "com.music.HarinderSamraSongs.broadcast.";
    /**
     * Prefix of the extras read from broadcasts and put on play intents, such as STATE,
     * ERROR_MESSAGE and TRACK_INDEX.
     */
    private static final String X = "com.music.HarinderSamraSongs.extra.";

    private final TestHost host = new TestHost();
    /**
     * The service instance is looked up by class in host.services, so tests can read its state and
     * set its playlist or repeat mode directly while the screen drives it.
     */
    private final AudioService service = (AudioService) host.services.get(AudioService.class);
    /**
     * Ordered record of broadcasts, one entry each, checked with exact list equality in several
     * tests.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audio534745> controller;
    private Audio534745 screen;

    @Before
    public void start() {
        // The device's part: every track lasts 3 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        // Intents without categories match regardless; adding the default category lets broadcasts
        // that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String state = i.getStringExtra(X + "STATE");
                String error = i.getStringExtra(X + "ERROR_MESSAGE");
                // A state broadcast with STATE "Playing" is recorded as "Playing". An ERROR
                // broadcast whose message is "Unable to play Morning Tune" is recorded as
                // "ERROR:Unable to play Morning Tune".
                heard.add(state != null ? state : i.getAction().substring(B.length()) + (error != null ? ":" + error : ""));
            }
        }, filter);
        controller = host.launch();
        screen = controller.get();
        // Clearing after the launch leaves heard holding only what each test itself causes.
        heard.clear();
    }

    @Test
    public void tapARowThenPauseResumeAndStopFromButtonsMenuAndContextMenu() {
        tap(1);
        // tap ends with run(100), which covers the 100 ms prepare, so the state reaches Playing
        // before this check.
        assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"), heard);
        assertEquals("Evening Tune", text(R.id.track_title));
        // The 3000 ms length given in start() is shown as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        run(1000);
        assertEquals("0:01", text(R.id.time_current));
        // One second of play moves the time to "0:01", and the bar's progress is compared in
        // milliseconds.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int pausedAt = service.getCurrentPosition();
        run(1000);
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The position is taken at pause, then 1000 ms pass while paused. After play it must be
        // within 50 ms of that position.
        assertEquals(pausedAt, service.getCurrentPosition(), 50); // went on from there, not from 0 or 2000

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));

        // context(group, track): the asserts that follow show group 14 playing the given track, 16
        // pausing, 15 resuming and 17 stopping and clearing the track.
        context(14, 0);
        // The 100 ms lets the track started by group 14 finish preparing before its title is
        // checked.
        run(100);
        assertEquals("Morning Tune", text(R.id.track_title));
        context(16, 0);
        assertTrue(service.isPaused());
        context(15, 0);
        assertTrue(service.isPlaying());
        context(17, 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void prevAndNextWhilePlayingThenDragTheSeekBar() {
        tap(0);
        // From row 0, next goes to Evening Tune; the run(100) lets it prepare.
        click(R.id.next);
        run(100);
        assertEquals("Evening Tune", text(R.id.track_title));
        click(R.id.next);
        // Next then prev at once returns to Evening Tune, which is still playing after the prepare
        // time.
        click(R.id.prev);
        run(100);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Cleared just before the drag, so the single POSITION_CHANGED below is the seek's only
        // broadcast, with no state change.
        heard.clear();
        // fromUser is true, as for a real drag; 2000 is a position in milliseconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        TestHost.idle();
        assertEquals(Arrays.asList("POSITION_CHANGED"), heard);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aTrackReachedWhileTheScreenWasStoppedStaysCurrentWhenTheSavedListIsReloaded() {
        tap(0);
        // Back from the first stop the service holds the list read from the file; during the
        // second, the next track starts.
        for (int time : new int[] {0, 3100}) {
            // The first pass stops and restarts at once. The second keeps the screen stopped for
            // 3100 ms, past the 3000 ms length of track 0 plus time for the next to begin.
            controller.pause().stop();
            host.settle();
            run(time);
            controller.restart().resume();
            host.settle();
        }
        // After the second restart the reloaded list must keep index 1, the track reached while
        // stopped, rather than the index saved earlier.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        run(100);
        // Next from index 1 gives Night Tune, confirming the position was kept.
        assertEquals("Night Tune", text(R.id.track_title));
    }

    @Test
    public void repeatOneFromTheButtonPlaysTheEndedTrackAgain() {
        // One press from the launch state yields ONE_TRACK, as the assert shows.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(2);
        heard.clear();
        // 3100 ms is the 3000 ms track plus time to restart it. The same four events as a fresh
        // start come again, on the same index 2.
        run(3100);
        assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"), heard);
        assertEquals("Night Tune", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareFromTheOptionsMenuWhilePlayingSendsTheTitle() {
        tap(0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The options menu starts an activity rather than a service; the shadow returns the intent
        // it was given.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Tune", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** What comes after a track that ends, in each repeat mode, and the states on the way. */
    @Test
    public void afterATrackEndsEachRepeatModeDecides() {
        // heard has not been cleared since start, so the list below holds every event from here
        // on.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2, 100);
        // Index 2 ends at 3000 ms and index 3, Dawn Tune, has started by 3100 ms.
        run(3100);
        assertEquals("Dawn Tune", service.getNowPlayingText());
        // The last track ends with repeat off and there is no next one: Stopped, then empty
        // now-playing text with its own broadcast.
        run(3000);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing",
                "Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing",
                "Stopped", "NOW_PLAYING_TEXT_CHANGED"), heard);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 3 ends at 3000 ms, and ALL_TRACKS wraps to index 0, which is playing by 3200 ms.
        play(3, 3200);
        assertEquals("Morning Tune", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK the same ended track, index 3, plays again.
        play(3, 3200);
        assertEquals("Dawn Tune", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithNothingCurrentStartsTheListPastTheEndNothingAndAnUnplayableTrackReportsAnError() {
        // With nothing current, play starts the first row, Morning Tune.
        click(R.id.play);
        run(100);
        assertEquals("Morning Tune", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // Group 17 stops and clears the track, so the next case starts from nothing.
        context(17, 0);
        heard.clear();

        // Index 4 is past the four tracks: no broadcast at all, the service stopped with no track.
        play(4, 200);
        assertTrue(heard.isEmpty());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("No track", text(R.id.track_title));

        // The first item's uri is changed in place to a file the test expects the player to fail
        // on.
        service.getPlaylist().items.get(0).uri = "missing.wav";
        tap(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Tune", text(R.id.track_title));
        // The error text goes both to the title view and to the last broadcast, recorded as ERROR
        // plus its message.
        assertEquals("ERROR:Unable to play Morning Tune", heard.get(heard.size() - 1));
    }

    @Test
    public void aDownloadedFilePlaysFromTheCacheAndAnotherRemoteTrackStreams() throws Exception {
        String cached = "http://localhost/cached.wav";
        List<AudioItem> items = service.getPlaylist().items;
        // The two remote items are appended as indexes 4 and 5 after the four listed tracks.
        items.add(new AudioItem(cached, "Cached Tune", "", AudioItem.Type.FILE));
        items.add(new AudioItem("http://localhost/remote.wav", "Remote Tune", "", AudioItem.Type.FILE));
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        String path = map.makeFilePath(cached);
        // A one-byte file at the map's own path, marked downloaded, makes the first item count as
        // cached.
        Files.write(new File(path).toPath(), new byte[] {1});
        map.setFilePath(cached, path);
        map.setDownloaded(cached, true);

        // The cached item plays without streaming; the uncached remote one streams.
        play(4, 100);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        play(5, 100);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    /** The download-then-play PendingIntent after the screen has gone: the list is loaded first. */
    @Test
    public void aPlayForAPlaylistNotHeldLoadsItThenPlays() {
        String id = service.getPlaylist().id;
        controller.pause().stop().destroy();
        // Clearing the list leaves the play intent's load PendingIntent as the only way to get the
        // list back.
        service.setPlaylist(null); // as a service started afresh
        Intent load = Audio534745_PlaylistManager.createLoadIntent(host.app, "Audio534745_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        host.deliver(play);
        // Right after delivery the list is still null: the load has been started but not yet run.
        assertNull(service.getPlaylist());
        // settle runs the load, and run(100) covers the prepare of index 1.
        host.settle();
        run(100);
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Evening Tune", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    private void play(int index, long millis) {
        // An explicit intent to AudioService with the service's play action and a track index,
        // handed over through host.deliver.
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", index));
        run(millis);
    }

    /** Lets the given time pass, then hands over what was started on the way. */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void tap(int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create child views;
        // getChildAt(row) needs the row to be on screen.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(row).performClick();
        host.settle();
        // The 100 ms covers a tapped track's prepare.
        run(100);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void context(int group, int track) {
        // The item id carries the track index and the group id carries the action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
