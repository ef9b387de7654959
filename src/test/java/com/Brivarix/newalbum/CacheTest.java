/*
 * Tests the audio cache end to end under Robolectric. setUp starts a loopback HttpServer on a free
 * port and records each cache broadcast as the last word of its action plus its subject. Each test
 * launches the screen or calls the cache service, pumps Device, and then checks files, cache
 * entries, the recorded broadcasts and the service's foreground state. The two latches let one
 * test hold the slow.mp3 response mid-body while it sends a cancel. Maps saved under CACHE and
 * PREVIOUS drive the save, load and merge checks.
 */
package com.Brivarix.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: downloads from a loopback HTTP server through the screen's context handlers and
 * the cache service, the cache files saved, loaded, merged and updated, and the screen's sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String CACHE = "audio_cache.dat";
    private static final String PREVIOUS = "Audio555625_cache.dat";
    /**
     * Its length is sent as the Content-Length, and downloaded files are compared with it byte for
     * byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Application app;
    private HttpServer server;
    /**
     * Counted down by serve once the first 1000 bytes of slow.mp3 are flushed, so a test knows
     * that download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * serve waits on this for up to 10 seconds before sending the rest; tearDown counts it down so
     * that no held response outlives a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /** The cache service's broadcasts, as "NAME subject". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        Device.newApplication();
        // Each source the shadow player opens reports a 3000 ms duration and no preparation delay,
        // so playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // Port 0 lets the system choose a free port, which url reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a held slow.mp3 response run beside other requests instead of
        // blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
            "SAVED", "LOADED"})
        {
            filter.addAction("com.example.newalbum.AudioCache.broadcast." + name);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The subject is the first extra present: the source uri, then the filename, then
                // the file. A broadcast with none of them is recorded with the subject null.
                String subject = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
                subject = (subject != null) ? subject : intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                subject = (subject != null) ? subject : intent.getStringExtra("com.example.newalbum.extra.FILE");
                // Only the part after the last dot is kept, so
                // com.example.newalbum.AudioCache.broadcast.SAVED becomes SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + subject);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        slowRelease.countDown();
        server.stop(0);
    }

    /** 404 for missing.mp3, HTML for page.mp3, else AUDIO; slow.mp3 waits after its first 1000 bytes. */
    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("missing.mp3"))
        {
            // A length of -1 means the 404 has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // page.mp3 sends the full audio body under an HTML type, so only its type sets it apart
        // from song.mp3.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full length is announced even for slow.mp3, so the client keeps reading through the
        // pause.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody())
        {
            int first = path.endsWith("slow.mp3") ? 1000 : AUDIO.length;
            body.write(AUDIO, 0, first);
            body.flush();
            if (first < AUDIO.length)
            {
                slowStarted.countDown();
                // If the wait times out the rest is sent anyway.
                slowRelease.await(10, TimeUnit.SECONDS);
            }
            body.write(AUDIO, first, AUDIO.length - first);
        }
        catch (InterruptedException e)
        {
            // The wait's InterruptedException is wrapped because serve may only throw IOException.
            throw new IOException(e);
        }
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Writes the screen's playlist file with URL tracks of these names, then launches the screen. */
    private ActivityController<Audio555625> launch(String... names) throws IOException
    {
        String[] urls = new String[names.length];
        String[] types = new String[names.length];
        for (int index = 0; index < names.length; index++)
        {
            // Each name is the url path of its track and is also passed as two setTracks columns.
            urls[index] = url(names[index]);
            types[index] = "url";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio555625/playlist_998480_872899_555625";
        builder.ownerClassName = Audio555625.class.getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist playlist = builder.setTracks(urls, names, names, types).build();
        // Mode 0 is MODE_PRIVATE, which replaces any earlier playlist file; it is written before
        // Device.launch so the new screen finds it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio555625_playlist.json", 0)))
        {
            new Playlist.PlaylistStore(playlist).save(out);
        }
        return Device.launch();
    }

    /** Chooses the context menu entry of this action (group) for the track, as the menu does. */
    private static void select(Audio555625 screen, int action, int index)
    {
        // The item id carries the track index and the group id carries the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
    }

    private static Intent cacheAction(String action, String filename)
    {
        Intent intent = new Intent("com.example.newalbum.AudioCache.action." + action, null,
            RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return intent.putExtra("com.example.newalbum.extra.FILENAME", filename);
    }

    @Test
    public void screenDownloadsPlaysAndDeletesThroughBoundService() throws IOException
    {
        Audio555625 screen = launch("song.mp3").get();
        AudioCacheService service = Device.service(AudioCacheService.class);
        String song = url("song.mp3");

        // Action 11 on track 0 downloads song.mp3, and the checks below show it also starts
        // playing it.
        select(screen, 11, 0);
        Device.pump();
        File file = new File(service.getCachePath(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts.contains("DOWNLOADING " + song));
        assertTrue(broadcasts.contains("DOWNLOADED " + song));
        // The download ran in the foreground under the download notification id, and that state
        // has ended.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcasts.contains("SAVED " + CACHE));
        AudioService player = Device.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(song, player.getCurrentItem().url);

        // Action 12 on a track already cached only answers ALREADY_IN_CACHE.
        select(screen, 12, 0);
        Device.pump();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE " + song));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Action 19 removes both the cached file and the cache entry.
        select(screen, 19, 0);
        Device.pump();
        assertTrue(broadcasts.contains("DELETED " + song));
        assertFalse(file.exists());
        assertFalse(service.isInCache(song));
    }

    @Test
    public void screenSendsActionsWithoutBoundService() throws IOException
    {
        // Binding to the cache service is refused, so the same menu actions have to reach it by
        // starting it with intents.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Audio555625 screen = launch("song.mp3").get();
        AudioCacheService service = Device.service(AudioCacheService.class);
        String song = url("song.mp3");

        select(screen, 11, 0);
        Device.pump();
        assertTrue(service.isInCache(song));
        assertTrue(Device.service(AudioService.class).isPlaying());

        select(screen, 19, 0);
        Device.pump();
        assertTrue(broadcasts.contains("DELETED " + song));

        // Run after the delete, action 12 downloads the track again.
        select(screen, 12, 0);
        Device.pump();
        assertTrue(new File(service.getCachePath(song)).exists());
    }

    @Test
    public void stopDownloadCancelsTheRunningDownload() throws Exception
    {
        Audio555625 screen = launch("song.mp3", "slow.mp3").get();
        AudioCacheService service = Device.service(AudioCacheService.class);
        FileDownloader downloader = Device.service(FileDownloader.class);
        String slow = url("slow.mp3");

        // The device's part is played by hand here, so that the test runs while the worker downloads.
        select(screen, 12, 1);
        // The started-service intents are delivered by hand with rising start ids, so the stop
        // action 13 arrives while the slow body is held.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        select(screen, 13, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The rest of the body is released only after the cancel has been delivered.
        slowRelease.countDown();
        Device.pump();

        // The cancelled entry keeps no file, and no DOWNLOADED broadcast was sent for it.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(new File(service.getCachePath(slow)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED " + slow));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreReportedAndCounted()
    {
        AudioCacheService service = Device.service(AudioCacheService.class);
        // The 404 and the HTML answer both have to fail without leaving a file, while song.mp3 in
        // the same batch still completes.
        service.download(url("missing.mp3"));
        service.download(url("page.mp3"));
        service.download(url("song.mp3"));
        Device.pump();

        assertTrue(broadcasts.contains("ERROR Download failed: HTTP 404 Not Found"));
        assertTrue(broadcasts.contains("ERROR Download refused: the server sent text/html; charset=utf-8"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("page.mp3")).status);
        assertFalse(new File(service.getCachePath(url("page.mp3"))).exists());
        assertTrue(service.isInCache(url("song.mp3")));
        // Both errors were counted, so the last download ended the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveAndLoadCacheFile()
    {
        AudioCacheService service = Device.service(AudioCacheService.class);
        // A QUEUED entry with progress 42 checks that both fields survive a save and a load.
        service.setStatus("key", CacheItem.Status.QUEUED);
        service.setProgress("key", 42);
        app.startService(cacheAction("SAVE_CACHE", CACHE));
        Device.pump();
        assertTrue(broadcasts.contains("SAVED " + CACHE));

        // As after a restart: nothing in memory, the file is current
        AudioCacheService.registerCache(CACHE, null);
        // With the registry entry and the service's map both emptied, the values checked below can
        // only come from the file.
        service.cache = new AudioCacheMap(null);
        service.currentFilename = CACHE;
        app.startService(cacheAction("LOAD_CACHE", CACHE));
        Device.pump();
        assertTrue(broadcasts.contains("LOADED " + CACHE));
        assertEquals(42, service.getCacheItem("key").progress);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("key").status);
    }

    @Test
    public void previousCacheFileIsMergedWhenTheScreenConnects() throws Exception
    {
        // Current has progress for one and two. Previous has one downloaded (path set and
        // persisted), an older progress for two, and a three that only it holds.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setProgress("one", 5);
        current.setProgress("two", 7);
        current.save(app, CACHE);
        AudioCacheMap previous = new AudioCacheMap(null);
        previous.setPath("one", "one.mp3");
        previous.setPersisted("one", true);
        previous.setProgress("two", 3);
        previous.setProgress("three", 9);
        previous.save(app, PREVIOUS);

        launch("song.mp3");
        AudioCacheService service = Device.service(AudioCacheService.class);

        // A downloaded entry is kept over one that isn't; otherwise the current entry wins.
        assertTrue(service.isInCache("one"));
        assertEquals(7, service.getCacheItem("two").progress);
        assertEquals(9, service.getCacheItem("three").progress);
        // The merged map is the one registered under CACHE; afterwards the previous file is
        // deleted and counted as not found.
        assertSame(service.cache, AudioCacheService.getCache(CACHE));
        assertFalse(app.getFileStreamPath(PREVIOUS).exists());
        assertTrue(AudioCacheService.isNotFound(app, PREVIOUS));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception
    {
        AudioCacheService service = Device.service(AudioCacheService.class);
        String song = url("song.mp3");
        // The download is queued while A.dat is current and runs after the switch to B.dat. Its
        // result must reach A.dat's map and file, not the service's current map.
        service.setCurrentFilename("A.dat", false);
        service.download(song);
        service.setCurrentFilename("B.dat", false);
        Device.pump();

        assertTrue(AudioCacheService.getCache("A.dat").isInCache(song));
        assertTrue(AudioCacheMap.load(app, "A.dat").isInCache(song));
        assertFalse(service.hasEntry(song));
        assertTrue(broadcasts.contains("DOWNLOADED " + song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheSyncClearsTheFlagOfAMissingFile() throws IOException
    {
        // External storage is reported mounted for the cache directory used below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(null);
        for (String name : new String[] {"song.mp3", "gone.mp3"})
        {
            // Both tracks are saved as downloaded, but only song.mp3 is then written into the
            // cache directory.
            cache.setPath(url(name), name);
            cache.setPersisted(url(name), true);
        }
        cache.save(app, CACHE);
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getDirectory(), "song.mp3").toPath(), AUDIO);

        // The sync runs when the cache service connects; on a restart the playlist is there.
        ActivityController<Audio555625> controller = launch("song.mp3", "gone.mp3");
        // The stop and restart cycle makes the second connection. gone.mp3 has no file there, so
        // its flag is cleared while song.mp3 stays cached.
        controller.pause().stop();
        controller.restart().resume();
        Device.pump();

        AudioCacheService service = Device.service(AudioCacheService.class);
        assertTrue(service.isInCache(url("song.mp3")));
        assertFalse(service.isInCache(url("gone.mp3")));
    }
}
