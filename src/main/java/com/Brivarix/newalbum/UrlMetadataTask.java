package com.Brivarix.newalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a URL track from its url.
 */
public class UrlMetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final CallbackListener listener;

    public UrlMetadataTask(CallbackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers form takes network urls as well as paths
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // Unreachable or not a media file the retriever can read
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.invoke(trackInfo);
    }
}
