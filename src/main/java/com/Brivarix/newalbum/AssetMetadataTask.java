/*
 * Reads the tags of one asset track with a MediaMetadataRetriever in doInBackground and passes the
 * resulting TrackInfo, or null when the data cannot be read, to the listener in onPostExecute.
 */
package com.Brivarix.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final CallbackListener listener;

    public AssetMetadataTask(CallbackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor passed to the task is read.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset descriptor can cover a slice of a larger file, so the start offset and
            // length are passed along with the descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a media file the retriever can read
            return null;
        }
        finally
        {
            try
            {
                // This block runs after both the TrackInfo return and the null return, so the
                // retriever and descriptor are freed either way.
                retriever.release();
                descriptor.close();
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
        // The listener must accept null, which stands for a failed read.
        listener.invoke(trackInfo);
    }
}
