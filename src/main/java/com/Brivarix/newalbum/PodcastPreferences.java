package com.Brivarix.newalbum;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PlayerType",
            PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
