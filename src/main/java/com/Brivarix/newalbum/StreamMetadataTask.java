package com.Brivarix.newalbum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener figures of a live stream from the 7.html page on the stream's host and
 * port, whose body is "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,song title" (the song title may hold commas). A server that can't be reached or a page
 * that doesn't parse gives ListenerStats.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, ListenerStats>
{
    public interface CallbackListener
    {
        void invoke(Object result);
    }

    public interface ResultCallback
    {
        void onResult(ListenerStats stats);

        void onError(String message, int code);
    }

    private final CallbackListener listener;

    public StreamMetadataTask(CallbackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params)
    {
        try
        {
            URL streamUrl = new URL(params[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            // The servers answer a player's request with the stream itself, a browser's with the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
                in.close();
                return parse(out.toString("UTF-8"));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            return ListenerStats.empty();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats)
    {
        listener.invoke(stats);
    }

    /**
     * Parses the page, with or without its html and body tags.
     */
    private static ListenerStats parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return ListenerStats.empty();
        }
        try
        {
            return new ListenerStats(Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e)
        {
            return ListenerStats.empty();
        }
    }
}
