package com.Brivarix.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, broadcasting DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 *
 * <p>CANCEL (FROM_URI, AUDIO_CACHE_FILENAME, TIMESTAMP) stops the running or queued download of
 * that URI for that cache file whose request is not newer than the cancel.</p>
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.example.newalbum.FileDownloader.action.CANCEL";

    /**
     * The latest cancel time by URI and cache file. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private static String cancelKey(Intent intent)
    {
        return intent.getStringExtra("com.example.newalbum.extra.FROM_URI") + "\n" +
            intent.getStringExtra("com.example.newalbum.extra.AUDIO_CACHE_FILENAME");
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancels.get(cancelKey(request));
        return (cancelTime != null) &&
            (cancelTime >= request.getLongExtra("com.example.newalbum.extra.TIMESTAMP", 0));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted here, on the main thread, so that it reaches the download the worker
        // is running; it is then queued like any request and ignored there.
        if (CANCEL.equals(intent.getAction()))
        {
            cancels.put(cancelKey(intent),
                intent.getLongExtra("com.example.newalbum.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (CANCEL.equals(intent.getAction()))
        {
            return;
        }

        File file = new File(intent.getStringExtra("com.example.newalbum.extra.TO_PATH"));
        HttpURLConnection connection = null;
        String result;
        String message = null;

        try
        {
            if (isCancelled(intent))
            {
                result = "CANCELLED";
            }
            else if ((file.exists()) && (! intent.getBooleanExtra("com.example.newalbum.extra.OVERWRITE", false)))
            {
                // The file is kept as it is
                result = "DOWNLOADED";
            }
            else
            {
                connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.newalbum.extra.FROM_URI")).openConnection();
                String accept = intent.getStringExtra("com.example.newalbum.extra.ACCEPT_HEADER");
                if (accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }

                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra("com.example.newalbum.extra.UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK)
                {
                    result = "ERROR";
                    message = getString(R.string.download_http_error, code, connection.getResponseMessage());
                }
                else if ((type != null) && (refused != null) &&
                    (refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))))
                {
                    result = "ERROR";
                    message = getString(R.string.download_refused_type, type);
                }
                else
                {
                    send(reply(intent, "DOWNLOADING"));
                    result = copy(intent, connection, file) ? "DOWNLOADED" : "CANCELLED";
                }
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
            message = e.toString();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        Intent broadcast = reply(intent, result);
        if (message != null)
        {
            broadcast.putExtra("com.example.newalbum.extra.ERROR_MESSAGE", message);
        }
        send(broadcast);
    }

    /**
     * Copies the response body to the file with PROGRESS broadcasts, at most two a second. A copy
     * that is cancelled (returns false) or fails leaves no file behind.
     */
    private boolean copy(Intent request, HttpURLConnection connection, File file) throws IOException
    {
        boolean complete = false;
        long total = connection.getContentLength();
        long done = 0;
        long nextProgressTime = 0;

        InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[16384];
            int count;
            while ((! isCancelled(request)) && ((count = input.read(buffer)) != -1))
            {
                output.write(buffer, 0, count);
                done += count;

                long now = System.currentTimeMillis();
                if (now >= nextProgressTime)
                {
                    nextProgressTime = now + 500;
                    send(reply(request, "PROGRESS")
                        .putExtra("com.example.newalbum.extra.PROGRESS_BYTES", done)
                        .putExtra("com.example.newalbum.extra.TOTAL_BYTES", total));
                }
            }
            complete = ! isCancelled(request);
        }
        finally
        {
            output.close();
            input.close();
            if (! complete)
            {
                file.delete();
            }
        }

        return complete;
    }

    private Intent reply(Intent request, String result)
    {
        Intent broadcast = new Intent("com.example.newalbum.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
