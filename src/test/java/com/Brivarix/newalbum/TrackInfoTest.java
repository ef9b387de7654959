/*
 * Tests the track info action of the Audio555625 screen, from a context menu selection to the info
 * dialog it shows. Each test first sets what the metadata shadow or a local HTTP server will
 * report, then launches the screen. It then picks group 6 for a track, and infoDialog waits for a
 * dialog other than the progress dialog. Each info field has a heading, line and text view whose
 * ids are looked up by name, so assertShown and assertHidden check all three together. The server
 * field is shared with the @After method, which stops any server a test left running.
 */
package com.Brivarix.newalbum;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the context menu: the tags of file and URL tracks, the listener figures of a
 * live stream from its server's 7.html page, and the progress dialog's cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Expected multi-line text is joined with the platform line separator, the same one the dialog
     * text uses.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * The paths the server was asked for, in order.
     */
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void fileTagsShowWithEmptyFieldsHidden()
    {
        // Asset tracks are read through their file descriptor: key every descriptor alike.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // Album is left unset, so its section is expected to be hidden, while the description
        // comes from the playlist itself.
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio555625 screen = Device.launch().get();

        longPressTrackInfo(screen, 0);
        // The progress dialog shows first, before the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = infoDialog();

        assertEquals("Sunrise", text(info, R.id.title_text));
        assertShown(info, "artist", "The Band");
        assertHidden(info, "album");
        assertShown(info, "year", "2001");
        assertHidden(info, "shoutcast");
        assertShown(info, "description", "A bright tone to open the album.");
    }

    @Test
    public void aUrlTrackWithoutTitleShowsTheNoTitleText() throws Exception
    {
        // URL tracks are looked up in the metadata shadow by their url string. Only the album is
        // given, so the title falls back to the no-title text.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/two.mp3",
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Demos");
        Audio555625 screen = launchWith("http://127.0.0.1/two.mp3", "http://127.0.0.1:1/stream");

        longPressTrackInfo(screen, 1);
        Dialog info = infoDialog();

        assertEquals("This track has no title", text(info, R.id.title_text));
        assertHidden(info, "artist");
        assertShown(info, "album", "Demos");
    }

    @Test
    public void aLiveStreamShowsSongTitleAndListenersFromItsServer() throws Exception
    {
        // The page's fields in order are 12 current listeners, 1 for online, 40 peak, 100 maximum,
        // 9 unique and 128 kbps, followed by the song title, which keeps its own comma.
        Audio555625 screen = launchWith(null, serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));

        longPressTrackInfo(screen, 2);
        Dialog info = infoDialog();

        // Exactly one request is made for the stream, and it is for 7.html.
        assertEquals(List.of("/7.html"), requests);
        assertEquals("Night Tone" + NL + NL + "Artist - Song, Live", text(info, R.id.title_text));
        assertShown(info, "shoutcast", "Stream is online" + NL + "Listeners: 12 (9 unique)" + NL
            + "Peak listeners: 40" + NL + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps");
        assertHidden(info, "artist");
        assertShown(info, "description", "A low tone to close the album.");
    }

    @Test
    public void aPageThatDoesNotParseOrAServerThatIsDownGivesTheTitleAlone() throws Exception
    {
        // The word forty where the peak count belongs stops the parsing, so only the track title
        // shows.
        Audio555625 screen = launchWith(null, serve("12,1,forty,100,9,128,Song"));
        longPressTrackInfo(screen, 2);
        Dialog info = infoDialog();
        assertEquals("Night Tone", text(info, R.id.title_text));
        assertHidden(info, "shoutcast");
        info.dismiss();

        // With the server stopped, the request fails and the dialog again shows the title alone.
        // Clearing the field keeps the @After method from stopping the server a second time.
        server.stop(0);
        server = null;
        longPressTrackInfo(screen, 2);
        info = infoDialog();
        assertEquals("Night Tone", text(info, R.id.title_text));
        assertHidden(info, "shoutcast");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask()
    {
        Audio555625 screen = Device.launch().get();
        List<Runnable> held = new ArrayList<>();
        // Background work is held in a list instead of running, so the progress dialog can be
        // cancelled while the task is still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        longPressTrackInfo(screen, 0);
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // The steps are: cancel, idle the main looper to deliver the cancel, then run the held
        // work and pump.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        held.forEach(Runnable::run);
        Device.pump();

        // The task ends cancelled, the screen's reference to it is cleared, and no info dialog
        // replaces the progress dialog.
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    private static void longPressTrackInfo(Audio555625 screen, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        // Group 6 is the track info action, and the item id is the track position.
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Runs the fetch and returns the info dialog that follows the progress dialog. */
    private static Dialog infoDialog()
    {
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until some other dialog becomes the latest, then requires it to be a different
        // dialog that is showing.
        Device.pumpUntil(() -> ShadowDialog.getLatestDialog() != progress, 10000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(progress, info);
        assertTrue(info.isShowing());
        return info;
    }

    /** Serves the page as /7.html on a loopback port and returns a stream url on that port. */
    private String serve(String page) throws Exception
    {
        // Port 0 takes any free loopback port. The handler serves the same page for every path and
        // records each path it is asked for.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(UTF_8);
            // Giving the body's length up front sends a fixed-length response rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Starts the screen on its saved playlist with track 2 a URL track and track 3 a live stream. */
    private static Audio555625 launchWith(String url, String streamUrl) throws Exception
    {
        ActivityController<Audio555625> first = Device.launch();
        File file = first.get().getFileStreamPath("Audio555625_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        first.pause().stop().destroy();
        Device.pump();
        JSONArray items = saved.getJSONArray("items");
        // A null url keeps track 2 as saved, while track 3 always becomes a live stream.
        if (url != null)
        {
            items.getJSONObject(1).put("type", "URL").put("url", url);
        }
        items.getJSONObject(2).put("type", "LIVE_STREAM").put("url", streamUrl);
        Files.write(file.toPath(), saved.toString().getBytes(UTF_8));
        return Device.launch().get();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertShown(Dialog dialog, String field, String text)
    {
        for (String part : new String[] {"_heading", "_line", "_text"})
        {
            // The message carries the view's name, so a failure says which of the three views was
            // wrong.
            assertEquals(field + part, View.VISIBLE, dialog.findViewById(id(dialog, field + part)).getVisibility());
        }
        assertEquals(text, text(dialog, id(dialog, field + "_text")));
    }

    private static void assertHidden(Dialog dialog, String field)
    {
        for (String part : new String[] {"_heading", "_line", "_text"})
        {
            assertEquals(field + part, View.GONE, dialog.findViewById(id(dialog, field + part)).getVisibility());
        }
    }

    private static int id(Dialog dialog, String name)
    {
        // Ids are resolved by name at run time from the dialog's package resources, and a name
        // that is not found gives 0.
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }
}
