package com.Brivarix.newalbum;

import android.os.AsyncTask;
import android.os.Parcelable;

/**
 * A background fetch of the details the track-info dialog shows. Cancelling it (cancel(true))
 * stops its callback: AsyncTask calls onPostExecute only for a task that was not cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Receives the track's tags as a TrackInfo, or null when they couldn't be read.
     */
    public interface CallbackListener
    {
        void invoke(Parcelable info);
    }
}
