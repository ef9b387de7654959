package com.Brivarix.newalbum;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, then sets up the toolbar:
 * its title, and the up arrow when the parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * The parent screen is the first entry of the screen's class list. It is reachable when that
     * entry names another screen.
     */
    public static class NavigationHelper
    {
        public boolean isParentReachable(AndromoActivity activity, String style)
        {
            String[] classNames = activity.getParentClassNamesArray();
            return (classNames != null) && (classNames.length > 0) &&
                (! activity.getClass().getName().equals(activity.getPackageName() + "." + classNames[0]));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if ((actionBar != null) && isParentReachable())
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * The menu is inflated by the caller; the base adds nothing of its own to it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();
}
