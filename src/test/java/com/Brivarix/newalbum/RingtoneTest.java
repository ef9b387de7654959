/*
 * Tests the menu actions that make a playlist track the device's ringtone, notification or alarm
 * sound, driving the Audio555625 screen through Robolectric shadows for permissions, app ops,
 * dialogs and toasts. Each test launches the screen and picks a context menu item with select. It
 * then answers whatever dialog, settings screen or permission request follows, and finally reads
 * what the setter broadcast and what the media store holds. A receiver registered in setUp
 * collects the broadcasts into a list that the whole test shares, so the order of steps inside a
 * test decides what that list holds at each assertion.
 */
package com.Brivarix.newalbum;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification or alarm sound from the context menu: the write-settings and
 * storage permission steps, SetRingtoneService storing the track in the media store (Robolectric's
 * FakeMediaProvider) as the default sound of its type, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    /** SetRingtoneService's broadcasts, by action name without the prefix. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        Device.newApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The filter takes both outcomes, success and error. The default category is added because
        // a filter matches an intent only if it lists every category the intent carries; intents
        // with no categories still match.
        IntentFilter filter = new IntentFilter("com.Brivarix.newalbum.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Brivarix.newalbum.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Removing the shared action prefix lets tests compare against short names such as
                // RINGTONE_SET or ERROR, kept in arrival order.
                broadcasts.add(intent.getAction().replace("com.Brivarix.newalbum.SetRingtoneService.", ""));
            }
        }, filter);
    }

    @Test
    public void setsTheNotificationSoundThroughBothPermissionSteps() throws Exception
    {
        // Both gates start closed, no write-settings access and no storage permission, so the flow
        // must pass the settings screen and then the permission request.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(STORAGE);
        Audio555625 screen = Device.launch().get();
        ShadowActivity activity = shadowOf(screen);

        // Group 2 is the notification action and index 0 the first track, whose media store row
        // later shows the title Morning Tone.
        select(screen, 2, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming starts the system write-settings screen for a result with request code 50,
        // aimed at this app's own package.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.pump();
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.Brivarix.newalbum", settings.intent.getDataString());

        // Access granted on the settings screen: its result goes on to the storage permission.
        allowWriteSettings(true);
        activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request reuses the action's group as its request code, here 2, and nothing
        // has been broadcast yet because storage is still denied.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        assertTrue(broadcasts.isEmpty());

        // The shadow grant and the callback are both given, so the permission state and the answer
        // in the grant array agree.
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        Device.pump();

        // There is exactly one success broadcast, and the new default notification uri leads to a
        // row for the first track that is flagged as a notification and filed under the
        // notifications directory.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null))
        {
            assertTrue(row.moveToFirst());
            assertEquals("Morning Tone", string(row, MediaStore.MediaColumns.TITLE));
            assertEquals("1", string(row, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, string(row, "bucket_display_name"));
        }
        // Comparing bytes with the packaged asset shows that the whole audio file was stored, not
        // just a row created for it.
        try (InputStream stored = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open("audio/track1.wav"))
        {
            assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
        }
        // Only the chosen sound type changes, and the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theStoragePermissionAnswerDecides()
    {
        shadowOf(app).denyPermissions(STORAGE);
        Audio555625 screen = Device.launch().get();
        ShadowActivity activity = shadowOf(screen);

        // With a rationale the confirm dialog asks first; its OK is the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Group 3 is the alarm action and index 1 the second track, Evening Tone; the rationale
        // makes the confirm dialog appear before the system request.
        select(screen, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.pump();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // A denial gives no broadcast and leaves the alarm default unset.
        screen.onRequestPermissionsResult(3, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        Device.pump();
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Once granted, the sound is set at once.
        shadowOf(app).grantPermissions(STORAGE);
        // The same selection with no dialog click now sets the alarm default to the second track's
        // row.
        select(screen, 3, 1);
        Device.pump();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertEquals("Evening Tone", title(RingtoneManager.getActualDefaultRingtoneUri(app,
            RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void cancellingTheWriteSettingsQuestionDropsTheRequest()
    {
        shadowOf(app).denyPermissions(STORAGE);
        Audio555625 screen = Device.launch().get();
        ShadowActivity activity = shadowOf(screen);

        // Cancel, then the back key: a late settings result finds nothing to resume either time.
        for (boolean cancelButton : new boolean[] {true, false})
        {
            allowWriteSettings(false);
            select(screen, 2, 0);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            if (cancelButton)
            {
                confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            else
            {
                confirm.cancel();
            }
            Device.pump();
            allowWriteSettings(true);
            // Request code 50 matches the settings screen's code, so delivering it by hand
            // imitates a settings result arriving after the question was dropped.
            screen.onActivityResult(50, Activity.RESULT_OK, null);
            Device.pump();
        }
        // Neither pass started the settings screen or asked for storage, so the dropped request
        // left nothing pending to resume.
        assertNull(activity.getNextStartedActivityForResult());
        assertNull(activity.getLastRequestedPermission());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void refusalsToast() throws Exception
    {
        shadowOf(app).grantPermissions(STORAGE);
        // Turning the first track into a live stream makes its notification action refused with a
        // toast that names the sound type.
        Audio555625 screen = launchWithFirstTrack("LIVE_STREAM", "http://127.0.0.1:1/stream");

        select(screen, 2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
            screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // With no phone type the ringtone action (group 1) is refused for the second track, which
        // is an ordinary track.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(screen, 1, 1);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
            ShadowToast.getTextOfLatestToast());

        // The phone type is still none here, yet the toast shows the alarm action reaching the
        // read-only storage check instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(screen, 3, 1);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
            screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // After pumping, none of the three refusals has broadcast anything or started a service.
        Device.pump();
        assertTrue(broadcasts.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailingCopyBroadcastsError() throws Exception
    {
        shadowOf(app).grantPermissions(STORAGE);
        Audio555625 screen = launchWithFirstTrack("ASSET", "missing.wav");

        // Group 3 with index 0 asks for the first track, now pointing at an asset that does not
        // exist, to become the alarm sound.
        select(screen, 3, 0);
        Device.pump();

        // The failure is expected as a single ERROR broadcast, with no alarm default stored and no
        // file of that name left in the public alarms directory.
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
            "missing.wav").exists());
    }

    /** Chooses the context menu entry of this action (group) for the track, as the menu does. */
    private static void select(Audio555625 screen, int action, int index)
    {
        // The index becomes the item id, which the screen reads as the track position, while the
        // group id picks the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
    }

    /** Write-settings access as the system's settings screen grants or withdraws it. */
    private void allowWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // This confirms that Settings.System.canWrite sees the mode just set, so a test fails here
        // if the framework does not read the shadowed app op.
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** Starts the screen on its saved playlist with the first track changed. */
    private static Audio555625 launchWithFirstTrack(String type, String url) throws Exception
    {
        // The first launch writes the playlist file. It is closed and pumped before the edit, so
        // the second launch reads the edited copy.
        ActivityController<Audio555625> first = Device.launch();
        File file = first.get().getFileStreamPath("Audio555625_playlist.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        first.pause().stop().destroy();
        Device.pump();
        // Only the type and url of item 0 change, and the other fields such as its title stay as
        // saved.
        saved.getJSONArray("items").getJSONObject(0).put("type", type).put("url", url);
        Files.write(file.toPath(), saved.toString().getBytes(UTF_8));
        return Device.launch().get();
    }

    private String title(Uri sound)
    {
        // This reads the TITLE column of the row behind a media store uri and fails if the uri has
        // no row.
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null))
        {
            assertTrue(row.moveToFirst());
            return string(row, MediaStore.MediaColumns.TITLE);
        }
    }

    private static String string(Cursor row, String column)
    {
        // getColumnIndexOrThrow makes a missing column fail at once instead of passing index -1 to
        // getString.
        return row.getString(row.getColumnIndexOrThrow(column));
    }
}
