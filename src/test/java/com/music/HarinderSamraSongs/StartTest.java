/*
 * Launches the app the way the launcher would, through TestHost, and checks what the player screen
 * first shows. It lays the track list out at a fixed size, then reads back the toolbar title, the
 * text of each row, the current track title, the two time labels and the names of the visible
 * controls. It prints all of these before asserting them, so a failing run still leaves the
 * rendered screen in the output. texts turns a row into one string, and controls lists the visible
 * control ids, both in a fixed order.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start job: the launcher intent opens the player screen. Run alone, it prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePlayerWithTheShippedTracks() {
        TestHost host = new TestHost();
        Audio534745 activity = host.launch().get();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out at exactly 480 by 800 makes the recycler attach its row views,
        // which the loop below then counts through getChildCount.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(texts(recycler.getChildAt(i)));
        }
        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        String trackTitle = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        String times = ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText();

        System.out.println("Title: " + title);
        for (String row : rows) {
            System.out.println("Track: " + row);
        }
        System.out.println("Controls: " + controls(activity) + "  " + times + "  \"" + trackTitle + "\"");

        assertEquals(activity.getString(R.string.Audio534745_activity_title), title);
        // Counts only the rows attached by the layout above, so a different height or a longer
        // list can change this number.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).contains("Morning Tune"));
        assertTrue(rows.get(2).contains("Night Tune"));
        assertEquals(activity.getString(R.string.no_track), trackTitle);
        // pause is missing from the expected string, so it must be hidden while play is shown and
        // no track is playing.
        assertEquals("play prev next indicator_shuffle indicator_repeat seekbar", controls(activity));
        // Launching must already have written the playlist file into the app's private files
        // directory.
        assertTrue(new File(activity.getFilesDir(), "Audio534745_playlist.json").exists());
    }

    /**
     * A TextView gives its own text. A group joins its children's results depth-first with single
     * spaces and trims the ends, so children "A" and "B" give "A B". Any other view gives an empty
     * string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Checks the ids in the order of the array and appends the resource entry name of each visible
     * one, so the expected string in the test follows this order.
     */
    private static String controls(Audio534745 activity) {
        StringBuilder sb = new StringBuilder();
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
        for (int id : ids) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                sb.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return sb.toString().trim();
    }
}
