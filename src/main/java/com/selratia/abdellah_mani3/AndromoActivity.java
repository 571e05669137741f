package com.selratia.abdellah_mani3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's content view and toolbar, offers Up to the parent
 * named in {@link #getParentClassNamesArray()}, and calls the screen's toolbar colour and ad hooks
 * once the screen's own {@code onCreate} has run.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether the parent of a screen can be started. */
    public static class ParentChecker
    {
        /**
         * True only when the screen names a parent and the package manager resolves an activity
         * for it.
         */
        public boolean isReachable(AndromoActivity activity, String themeKey)
        {
            Intent parent = activity.getParentIntent();
            return parent != null && parent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    /**
     * Decides both whether Up is shown and whether a Home press starts the parent.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by {@link #onCreate(Bundle)}. */
    protected abstract void setContentView();

    /**
     * The toolbar colour and the colour of what is drawn on it; -1 for either means none, so the
     * toolbar theme's colours are used.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The action bar is read only after the layout is set; a hidden bar still gets its Up
        // setting.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            if(!isToolbarEnabled())
                actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after the screen's own onCreate; -1 leaves the text colour to the
        // toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Inflates nothing; the result is just the show flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home && isParentReachable())
        {
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and clears the screens
            // above it instead of stacking a new copy.
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        // Other items, and Home with no reachable parent, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** The intent that opens the nearest parent, or null when the screen names none. */
    Intent getParentIntent()
    {
        String[] parents = getParentClassNamesArray();
        if(parents == null || parents.length == 0)
            return null;
        // The last name is taken as the nearest parent: for {A, B} the intent opens B.
        return new Intent().setClassName(this, parents[parents.length - 1]);
    }
}
