/*
 * Runs as an IntentService worker, handling each start intent in turn off the main thread; the
 * intent carries an AudioItem, its asset folder and a RingtoneManager type. openTrack picks the
 * source stream, and the type picks both the public folder and the media store flag. copy writes
 * the bytes, and the new media store uri becomes the default sound. The reply starts as ERROR and
 * switches to RINGTONE_SET only after the default is set, so an exception or a null insert leaves
 * ERROR.
 */
package com.Brivarix.newalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into shared storage's folder for one kind of sound, registers the copy with the
 * media store as that kind and makes it the default sound of that RingtoneManager type. Answers
 * with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.Brivarix.newalbum.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.Brivarix.newalbum.SetRingtoneService.AUDIO_FOLDER");
        // Any type other than TYPE_NOTIFICATION or TYPE_ALARM, including this TYPE_RINGTONE
        // default, keeps the ringtone folder and the IS_RINGTONE column below.
        int type = intent.getIntExtra("com.Brivarix.newalbum.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE);

        String action = "com.Brivarix.newalbum.SetRingtoneService.ERROR";
        // The source stream is closed on every path; a null item throws a RuntimeException inside
        // openTrack, which the catch below turns into the ERROR reply.
        try (InputStream in = openTrack(item, folder))
        {
            String directory = Environment.DIRECTORY_RINGTONES;
            String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            else if (type == RingtoneManager.TYPE_ALARM)
            {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(column, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Scoped storage: the media store makes the file in that folder, the copy is
                // written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored, since an existing folder also gives false; a folder that
                // can't be made shows up as the FileOutputStream failing.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Q the file is complete before it is registered by its DATA path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null)
            {
                // Throws SecurityException without permission to write system settings, which ends
                // in the ERROR reply.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.Brivarix.newalbum.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Could not set the sound", e);
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Asset tracks open from the playlist's asset folder, other tracks from their cached file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // The url of an asset item is its path inside the assets, prefixed by a non-empty
            // folder: folder "tracks" and url "a.mp3" open tracks/a.mp3.
            String assetFilename = item.url;
            if ((folder != null) && (! "".equals(folder)))
            {
                assetFilename = folder + "/" + assetFilename;
            }
            return getAssets().open(assetFilename);
        }

        // Other tracks come only from the map registered under audio_cache.dat; a missing map or a
        // track not yet downloaded throws FileNotFoundException.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache == null) || (! cache.isInCache(item.url)))
        {
            throw new FileNotFoundException("Not cached: " + item.url);
        }
        return new FileInputStream(cache.getCachePath(item.url));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // copy closes the output it is given but not the input, which the caller closes.
        try (OutputStream output = out)
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                output.write(buffer, 0, count);
            }
        }
    }
}
