/*
 * Tests what the Audio555625 screen does on its own, using Robolectric activity controllers and
 * shadows to launch, stop and relaunch it. Several tests launch once to get the playlist file the
 * screen writes, edit that JSON by hand, then launch again. That file is the state carried between
 * launches, so the first launch must come before any edit. Other tests pick options menu items and
 * read the resulting intents, toasts, action views and list rows. One test builds an
 * AspectRatioImageView by itself to check how it measures.
 */
package com.Brivarix.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's own jobs: what it shows on opening, the playlist kept in its file, the options
 * menu's share and go-to items, and the refresh item's spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private static final String PLAYLIST_FILE = "Audio555625_playlist.json";

    @Test
    public void firstStartShowsTheAlbumAndSavesItsPlaylist() throws Exception
    {
        // A repeat mode stored before launch is expected to show as the repeat-one icon on the
        // indicator.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.Brivarix.newalbum.AudioActivity", 0).edit()
            .putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio555625 screen = Device.launch().get();

        assertEquals("New Album", screen.getSupportActionBar().getTitle());
        assertEquals("Night Tone", rowTitle(screen, 2));
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals("0:00 / 0:00", text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
            ((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The first start writes all three items to the playlist file and records its status as
        // SAVED.
        JSONObject saved = savedPlaylist(screen);
        assertEquals(3, saved.getJSONArray("items").length());
        assertEquals(PlaylistManagerStatus.SAVED, Audio555625_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneExpandedAgain() throws Exception
    {
        ActivityController<Audio555625> first = Device.launch();
        JSONObject saved = savedPlaylist(first.get());
        first.pause().stop().destroy();
        Device.pump();

        // A recent file is loaded as written, so the renamed title appears in row 0.
        saved.getJSONArray("items").getJSONObject(0).put("title", "Renamed");
        writePlaylist(saved);
        assertEquals("Renamed", rowTitle(Device.launch().get(), 0));

        // Backdating savedAtMillis by two days (2 × 86,400,000 = 172,800,000 ms) makes the file
        // count as stale, so the list is built again and the original title Morning Tone returns.
        saved.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L);
        writePlaylist(saved);
        assertEquals("Morning Tone", rowTitle(Device.launch().get(), 0));
    }

    @Test
    public void restartLoadsWhatWasSavedOnStop() throws Exception
    {
        ActivityController<Audio555625> controller = Device.launch();
        // Stopping saves the playlist. The file is then edited while the screen is stopped, and
        // the restart must reload it rather than keep the list in memory.
        controller.pause().stop();
        Device.pump();
        JSONObject saved = savedPlaylist(controller.get());
        saved.getJSONArray("items").getJSONObject(1).put("title", "Saved While Away");
        writePlaylist(saved);

        controller.restart().resume();
        Device.pump();

        assertEquals("Saved While Away", rowTitle(controller.get(), 1));
    }

    @Test
    public void refreshShowsTheSpinnerUntilThePlaylistIsExpanded()
    {
        Audio555625 screen = Device.launch().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);

        // Selecting refresh expands the item's action view, which holds the spinner. After the
        // pump the view is collapsed again and the list holds three items.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        Device.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shareTellsWhatPlaysElseTheCurrentItemElseTheScreensTitle()
    {
        // Every media source is given a 3000 ms duration for the shadow player, so the clicked row
        // below can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio555625 screen = Device.launch().get();
        Menu menu = shadowOf(screen).getOptionsMenu();

        // With nothing playing and no current index set, share falls back to the screen's title.
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to New Album", sharedText(screen));

        // Setting the service's current index to 1 makes share name that item.
        Device.service(AudioService.class).getPlaylist().setCurrentIndex(1);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Evening Tone", sharedText(screen));

        // Clicking row 2 plays Night Tone, and even after the current index moves back to 0 the
        // playing track is the one shared.
        screen.onItemClick(2);
        Device.pump();
        Device.service(AudioService.class).getPlaylist().setCurrentIndex(0);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Night Tone", sharedText(screen));
    }

    @Test
    public void goToCurrentTrackToasts()
    {
        Audio555625 screen = Device.launch().get();

        // With no track playing, go-to-current-track only shows a toast.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));

        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableIntoItsRatioParent()
    {
        // adjustMode 3 fits the drawable to a width that is widthRatio of the parent named by
        // ratioParent, here the FrameLayout given the recycler id.
        AttributeSet attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjustMode, "3")
            .addAttribute(R.attr.ratioParent, "@id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5")
            .build();
        Audio555625 screen = Robolectric.buildActivity(Audio555625.class).get();
        AspectRatioImageView image = new AspectRatioImageView(screen, attributes);
        image.setImageDrawable(new BitmapDrawable(screen.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(screen);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
        parent.addView(image);

        image.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));

        // The parent's width of 1000 times 0.5 gives 500. The 200 by 100 bitmap is 2:1, so the
        // height is 500 / 2 = 250, within the 800 limit.
        assertEquals(500, image.getMeasuredWidth());
        assertEquals(250, image.getMeasuredHeight());

        // In a scroll view or list the height is UNSPECIFIED: the width alone sizes the image.
        image.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(500, image.getMeasuredWidth());
        assertEquals(250, image.getMeasuredHeight());
    }

    private static String rowTitle(Audio555625 screen, int row)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so that its rows exist as children, and the
        // 480 by 1600 box is tall enough that row 2 is reached.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static String text(Audio555625 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String sharedText(Audio555625 screen)
    {
        // The next started activity must be a send intent, and its text extra is returned.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static JSONObject savedPlaylist(Audio555625 screen) throws Exception
    {
        File file = screen.getFileStreamPath(PLAYLIST_FILE);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void writePlaylist(JSONObject json) throws Exception
    {
        // An activity that is only built and never created serves as a Context for finding the
        // same files directory.
        Audio555625 any = Robolectric.buildActivity(Audio555625.class).get();
        Files.write(any.getFileStreamPath(PLAYLIST_FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
