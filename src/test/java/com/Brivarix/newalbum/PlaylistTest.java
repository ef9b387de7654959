/*
 * Exercises the playlist manager's LOAD, SAVE, EXPAND and CANCEL handling directly, Playlist
 * navigation along its play order, and a row's long-press menu. setUp gives each test a fresh
 * application, creates the manager as a plain service and registers a local receiver that records
 * every manager broadcast. load and save build the manager's intents and pass them to handle,
 * which runs the worker code synchronously, delivers the broadcasts and returns the last one.
 * assertBroadcast then checks that broadcast's action, the status the manager stored and, if
 * present, the status extra.
 */
package com.Brivarix.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The playlist's rules: its file kept by the playlist manager (round trip, stale, broken and
 * missing files, cancel), navigation along the play order at the ends of the list, and a row's
 * long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static final String FILE = "Audio555625_playlist.json";
    private static final String ACTION = "com.Brivarix.newalbum.Audio555625.PlaylistManager.action.";
    private static final String BROADCAST = "com.Brivarix.newalbum.Audio555625.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.Brivarix.newalbum.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private Audio555625_PlaylistManager manager;
    /**
     * Filled by the receiver from setUp; handle clears it first, so after a call it holds only
     * that call's broadcasts.
     */
    private final ArrayList<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Drops a broadcast manager bound to an earlier test's application, so the receiver below
        // is registered with the one for this application.
        Device.newApplication();
        app = RuntimeEnvironment.getApplication();
        // Created but never started, so only the calls the tests make reach it.
        manager = Robolectric.buildService(Audio555625_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category the intent has, so broadcasts
        // carrying the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Playlist album(String name)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = name;
        builder.title = "Album";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = Audio555625.class.getName();
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One track of each type, asset file, URL and stream, so the round trip can check all
        // three types.
        return builder.setTracks(new String[] {"track1.wav", "http://127.0.0.1/two.mp3", "http://127.0.0.1/live"},
            new String[] {"One", "Two", "Three"}, new String[] {"d1", "d2", "d3"},
            new String[] {"asset", "url", "stream"}).build();
    }

    /** Hands the intent to the manager's worker code and returns the broadcast it sent. */
    private Intent handle(Intent intent)
    {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it runs the receiver
        // before the list is read; the result is null without a broadcast and the last one when
        // there are several.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private Intent load(long maxAge)
    {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio555625_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A file saved longer ago than this is reported as stale.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return handle(intent);
    }

    private Intent save(Playlist playlist)
    {
        // SAVE writes the manager's current playlist, so that playlist is set first.
        Audio555625_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(ACTION + "SAVE", null, app, Audio555625_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return handle(intent);
    }

    private void assertBroadcast(String name, PlaylistManagerStatus status, Intent broadcast)
    {
        assertEquals(BROADCAST + name, broadcast.getAction());
        // The status the manager stored must agree with the broadcast.
        assertEquals(status, Audio555625_PlaylistManager.readStatus(app));
        if (broadcast.hasExtra(EXTRA + "STATUS"))
        {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private void writeFile(String text) throws Exception
    {
        // MODE_PRIVATE overwrites any file of this name in the application's files directory.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String readFile() throws Exception
    {
        try (FileInputStream in = app.openFileInput(FILE))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void savedPlaylistLoadsBackAsTheSamePlaylist()
    {
        Playlist playlist = album("Audio555625/album");
        // Index 2 is saved, and the current playlist is cleared below so that the load must read
        // the file.
        playlist.setCurrentIndex(2);
        assertBroadcast("PLAYLIST_SAVED", PlaylistManagerStatus.SAVED, save(playlist));
        Audio555625_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = load(DAY);
        assertBroadcast("PLAYLIST_LOADED", PlaylistManagerStatus.FRESH, loaded);
        Playlist copy = Audio555625_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, copy);
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(copy.matches(playlist) && playlist.matches(copy));
        assertFalse(copy.matches(album("Audio555625/other")));
        // Every field the screen compares with the service's playlist comes back.
        assertEquals(Arrays.asList(playlist.name, playlist.id, playlist.ownerClassName, playlist.folder,
                playlist.shuffleMode, playlist.source, playlist.repeatMode, playlist.loadMode, playlist.items,
                playlist.order, playlist.title),
            Arrays.asList(copy.name, copy.id, copy.ownerClassName, copy.folder, copy.shuffleMode, copy.source,
                copy.repeatMode, copy.loadMode, copy.items, copy.order, copy.title));
        // The folder comes back as "audio" although album never set one.
        assertEquals("audio", copy.folder);
        assertEquals(2, copy.getCurrentIndex());
        assertTrue(copy.getItem(0).isAsset() && copy.getItem(1).isCustomUrl() &&
            copy.getItem(2).type.isLiveStream());
    }

    @Test
    public void staleBrokenOrMissingFileIsNotLoaded() throws Exception
    {
        // Missing file gives NOT_FOUND, truncated JSON gives ERROR_LOADING, and a saved file
        // back-dated two days against a one-day limit gives STALE.
        app.deleteFile(FILE);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistManagerStatus.NOT_FOUND, load(DAY));

        writeFile("{\"name\": \"Audio555625/album\", \"items\": [");
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistManagerStatus.ERROR_LOADING, load(DAY));

        save(album("Audio555625/album"));
        JSONObject json = new JSONObject(readFile());
        json.put("savedAtMillis", System.currentTimeMillis() - 2 * DAY);
        writeFile(json.toString());
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistManagerStatus.STALE, load(DAY));

        // The load intent the screen sends with auto-play takes any age.
        assertBroadcast("PLAYLIST_LOADED", PlaylistManagerStatus.FRESH,
            handle(Audio555625_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception
    {
        save(album("Audio555625/album"));

        // A store that is cancelled reads nothing.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // The state is set directly before load; savedAtMillis staying 0 shows nothing was read.
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        store.load(app, FILE);
        assertTrue(store.isCancelled());
        assertEquals(0, store.savedAtMillis);

        // A cancelled builder builds nothing.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.cancel();
        assertNull(builder.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
            new String[] {"asset"}).build());
        assertTrue(builder.isCancelled());

        // The manager's CANCEL turns its later loads and expansions into cancellations.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio555625_PlaylistManager.class), 0, 1);
        assertBroadcast("ERROR", PlaylistManagerStatus.CANCELLED_LOADING, load(DAY));
        // A current playlist is set so that the expansion has one to work on.
        Audio555625_PlaylistManager.setCurrentPlaylist(album("Audio555625/album"));
        Intent expand = new Intent(ACTION + "EXPAND", null, app, Audio555625_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio555625_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio555625_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio555625_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio555625_track_types);
        assertBroadcast("ERROR", PlaylistManagerStatus.CANCELLED_EXPANDING, handle(expand));
        // The cancelled expansion sends a single broadcast.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void navigationFollowsPlayOrderAndRepeatMode()
    {
        Playlist playlist = album("Audio555625/album");
        // Sorting the shuffled order gives 0, 1, 2: the order holds each track index exactly once.
        ArrayList<Integer> sorted = new ArrayList<>(playlist.order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Sequential with repeat off at the last index: an ended track returns -1 and keeps index
        // 2, while a manual next wraps to 0 and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Repeat-one replays index 1 when it ends, but a manual next still moves on to 2.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all wraps from the last index to 0 when a track ends.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [2, 0, 1], index 2 is the first position: next gives 0, then 1, then wraps to
        // 2; previous from 2 returns 1, the last position, where an ended track with repeat off
        // gives -1 and keeps index 1.
        playlist.order = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void longPressOpensTheTracksMenuAndSharesTheTrack()
    {
        Audio555625 screen = Device.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Laid out as in the playback tests so that row views exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);

        // A long press on the second row opens a dialog titled with that track.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Evening Tone", shadowOf(menu).getTitle());
        ListView items = menu.getListView();
        // Share is the last entry, and clicking it starts an ACTION_SEND with the track's title in
        // the text.
        assertEquals("Share", items.getAdapter().getItem(items.getCount() - 1).toString());
        shadowOf(items).performItemClick(items.getCount() - 1);

        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Evening Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
