package com.Brivarix.newalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads and shows no ads.
 */
public final class AdManager
{
    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    public static void reset()
    {
    }
}
