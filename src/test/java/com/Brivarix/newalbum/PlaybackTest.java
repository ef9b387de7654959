/*
 * Drives the playback screen through clicks, menu choices and seek-bar events, then checks both
 * the service's state and the widgets that follow it. Each test begins in setUp, which fixes every
 * track's length, gives the test a fresh application through Device and launches the screen, so
 * the service under test is the instance Device created for that application. Every private helper
 * ends with Device.pump, so an assertion after it sees started intents handled, the service
 * workers idle and the main looper drained. Time moves only through advance, which runs the main
 * looper's clock forward before pumping.
 */
package com.Brivarix.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback from the screen: AudioService plays the album's asset tracks (Robolectric's MediaPlayer
 * gives each one 1:05) and the screen's controls follow its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Track length in milliseconds given to every player by setUp: 65000 ms is 1 minute 5 seconds,
     * shown as "1:05", and endTrack subtracts the current position from it.
     */
    private static final int LENGTH = 65000;

    /**
     * Both fields are replaced in every setUp, so no test sees another test's screen or service.
     */
    private Audio555625 screen;
    private AudioService service;

    @Before
    public void setUp()
    {
        // Set before launch so that any player created while the screen starts already reports
        // LENGTH; the second argument is the preparation delay, 0 here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Clears Device's services, the current playlist, the cache statics and a broadcast
        // manager left by an earlier test's application.
        Device.newApplication();
        screen = Device.launch().get();
        // Returns the instance Device created when the screen bound or started AudioService, or
        // creates it now, so the test and the screen talk to the same object.
        service = Device.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItAndTheTimeRuns()
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Robolectric runs no layout pass by itself, so the list is measured and laid out in a 480
        // by 1600 area to create its row views; without this, getChildAt(1) has no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.getChildAt(1).performClick();
        Device.pump();

        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // One second on the looper clock shows "0:01"; the progress is checked only as a lower
        // bound.
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        playRow(0);
        // Two seconds of playback let the resume below check that the position is kept, not reset.
        advance(2000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time toggles every 500 ms: hidden after the first half-second,
        // shown again after the second.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Once playing again the blinking stops, so the time stays visible.
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionUntilTheServiceHasThePlaylist()
    {
        // The playlist object is kept and then taken from the service, so next only moves its
        // index from 0 to 1 and nothing plays.
        Playlist playlist = service.getPlaylist();
        playlist.setCurrentIndex(0);
        service.setPlaylist(null);
        click(R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());

        // Play hands the playlist over and starts the selected index 1.
        click(R.id.play);
        assertEquals("Evening Tone", service.getCurrentItem().title);

        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Night Tone", text(R.id.track_title));
        // From index 2, two presses of previous reach index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void seekBarSeeksAndTheMenuStops()
    {
        playRow(0);
        SeekBar bar = seekBar();
        // The listener is called directly with fromUser true, as a drag to 30 s would; pump then
        // lets the service seek and broadcast the new position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Device.pump();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // The stop item comes from the options menu Robolectric recorded for the activity.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        Device.pump();
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleIsStoredAndTheServiceFollowsTheScreensOrder()
    {
        playRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        // The adapter's playlist is the screen's copy, and the service must hold the same shuffled
        // order.
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals(shown.order, service.getPlaylist().order);

        // Next moves to the entry after track 0 in the play order, wrapping with % 3 for three
        // tracks: with order [2, 0, 1], position is 1 and next plays order[2], which is 1.
        int position = shown.order.indexOf(0);
        click(R.id.next);
        assertEquals((int) shown.order.get((position + 1) % 3), service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getCurrentItem(), service.getCurrentItem());

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatCyclesAndTheServiceFollowsItWhenATrackEnds()
    {
        // Row 2 is the last track, so ending it shows repeat-one replaying it and, later,
        // repeat-all wrapping round to the first track.
        playRow(2);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("Night Tone", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        endTrack();
        assertEquals("Morning Tone", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
        // The menu sets the repeat mode directly, without cycling through the indicator.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void withRepeatOffTheListPlaysThroughAndStopsAtItsEnd()
    {
        // Ending row 1 moves on to row 2; ending row 2 with repeat off stops, clears the current
        // item and leaves the index at 2.
        playRow(1);
        endTrack();
        assertEquals("Night Tone", text(R.id.track_title));

        endTrack();
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void contextHandlersPlayPauseStopAndResetTheCurrentTrackOnly()
    {
        // Each select passes a group id as the action and a row index; only the effects asserted
        // below are relied on.
        select(14, 0);
        assertEquals("Morning Tone", service.getCurrentItem().title);
        select(15, 1);
        assertEquals("Evening Tone", service.getCurrentItem().title);

        select(16, 0);
        assertTrue(service.isPlaying());
        select(16, 1);
        assertTrue(service.isPaused());

        select(14, 1);
        // Five seconds in, the handler at 410 must bring the position back under one second and
        // the time to "0:00".
        advance(5000);
        select(18, 1);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));

        select(17, 0);
        assertTrue(service.isPlaying());
        select(17, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatKeepsFailingIsRetriedThenReported()
    {
        // Every player now reports an error 1000 ms into the track; the service is still playing
        // after each of three one-second advances, and the fourth leaves it stopped with the
        // failure shown in the title.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        playRow(0);
        for (int attempt = 0; attempt < 3; attempt++)
        {
            advance(1000);
            assertTrue(service.isPlaying());
        }
        advance(1000);

        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItThenPlays()
    {
        Context app = RuntimeEnvironment.getApplication();
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        // The PLAY intent carries a track index, the playlist id and a pending intent that loads
        // the file; since the service has no playlist, it must fire the load and then play index
        // 2.
        Intent play = new Intent("com.Brivarix.newalbum.audio.action.PLAY", null, app, AudioService.class)
            .putExtra("com.Brivarix.newalbum.extra.TRACK_INDEX", 2)
            .putExtra("com.Brivarix.newalbum.extra.PLAYLIST_ID", id)
            .putExtra("com.Brivarix.newalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio555625_PlaylistManager.createLoadIntent(app, "Audio555625_playlist.json"), 0));
        app.startService(play);
        Device.pump();

        assertTrue(service.isPlaying());
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Night Tone", service.getCurrentItem().title);
        assertEquals("Night Tone", text(R.id.track_title));

        // A playlist that has to be expanded from the arrays is handed over expanded.
        service.setPlaylist(null);
        // The current playlist is built from the id alone, with no tracks added, so only the
        // EXPAND below can give it the three tracks asserted at 475.
        Audio555625_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, "Album").build());
        String extra = "com.Brivarix.newalbum.PlaylistManager.extra.";
        Intent expand = new Intent("com.Brivarix.newalbum.Audio555625.PlaylistManager.action.EXPAND", null, app,
            Audio555625_PlaylistManager.class)
            .putExtra(extra + "FILES_RES_ID", R.array.Audio555625_track_files)
            .putExtra(extra + "TITLES_RES_ID", R.array.Audio555625_track_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio555625_track_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio555625_track_types);
        // putExtra replaces the load extra on the same play intent, now pointing at the expand.
        app.startService(play.putExtra("com.Brivarix.newalbum.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 2, expand, 0)));
        Device.pump();

        assertTrue(service.isPlaying());
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Night Tone", service.getCurrentItem().title);
    }

    private void playRow(int row)
    {
        // Calls the screen's item handler directly, so no layout pass is needed.
        screen.onItemClick(row);
        Device.pump();
        assertTrue(service.isPlaying());
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        Device.pump();
    }

    private void select(int action, int index)
    {
        // The item id carries the index and the group id the action; the screen's context handler
        // receives the item with no menu shown.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        Device.pump();
    }

    /** Runs the device for this much time on the main looper's clock. */
    private static void advance(int millis)
    {
        // Moves the main looper's clock forward and runs what falls due; the pump then handles
        // what those tasks started.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Device.pump();
    }

    private void endTrack()
    {
        // Advances by the time left: at position 2000 that is 63000 ms, which reaches the track's
        // end.
        advance(LENGTH - service.getCurrentPosition());
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar()
    {
        return screen.findViewById(R.id.seekbar);
    }

    private int repeatIcon()
    {
        // Compares the resource id the indicator's drawable was created from with the expected
        // icon.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private String prefs(String key)
    {
        // The screen stores its shuffle and repeat modes in this preferences file as enum names.
        return screen.getSharedPreferences("com.Brivarix.newalbum.AudioActivity", Context.MODE_PRIVATE)
            .getString(key, null);
    }
}
