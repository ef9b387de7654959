package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in, written from the app's callers, for the support library's menu item helper under the
 * obfuscated name the app calls (the real library has no class of this name): it expands and
 * collapses a menu item's action view.
 */
public final class g
{
    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }
}
