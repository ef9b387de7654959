/*
 * Looks up the screen class at an index of the activity_000_classes array and returns that
 * activity's manifest label, or an empty string for a bad index or an unknown activity.
 */
package com.Brivarix.newalbum;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of a screen of the activity_000_classes list: the label the manifest gives it.
 */
public final class ActivityTitles
{
    public static String getTitle(Context context, int activityIndex)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex < 0) || (activityIndex >= classNames.length))
        {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // The array holds class names relative to the package, so the app's package name is
            // put in front to form the full class.
            ComponentName component = new ComponentName(context,
                context.getPackageName() + "." + classNames[activityIndex]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
