/*
 * Static helpers that resolve attributes against a context's theme: resource ids, colours, and a
 * dimmed colour derived from disabledAlpha.
 */
package com.Brivarix.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils
{
    /**
     * The resource id the theme gives the attribute, 0 when it gives none.
     */
    public static int getResourceAttribute(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // The true flag follows attribute references to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    public static int getColorAttribute(Context context, int attr)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // Black when the theme gives no colour for the attribute.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    public static Context createThemedContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTextColor(Context context)
    {
        return getColorAttribute(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    public static int getInactiveColor(Context context, int activeColor)
    {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
        {
            alpha = value.getFloat();
        }
        // Keeps the RGB bits and scales only the existing alpha: 0xFF336699 at 0.5 gives
        // round(127.5) = 128, so 0x80336699.
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
