/*
 * Launches the main screen through Device under Robolectric and lays out its track list. It prints
 * the title, the rows, the playback labels and what the audio and cache services hold, then checks
 * the idle starting state.
 */
package com.Brivarix.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher opens the screen with its services, and this prints what it shows.
 * The README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        Audio555625 screen = Device.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric does no layout on its own. Measuring and laying out at a fixed 480 by 1600
        // makes the RecyclerView create the row views that getChildCount counts.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        for (int row = 0; row < list.getChildCount(); row++)
        {
            System.out.println("Track " + (row + 1) + ": "
                + ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText());
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title));
        System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        System.out.println("Services: audio " + Device.service(AudioService.class).getPlaylist().size()
            + " tracks, cache file " + Device.service(AudioCacheService.class).currentFilename);

        // Three rows, no selected track and a hidden pause button together describe the start
        // before anything is played.
        assertEquals(3, list.getChildCount());
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertTrue(screen.findViewById(R.id.pause).getVisibility() != View.VISIBLE);
    }

    private static String text(Audio555625 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
