/*
 * Gives every screen one creation sequence. onCreate calls the subclass's setContentView, then
 * installs R.id.toolbar as the support action bar when the subclass enables it, with Up shown if
 * isParentReachable says so. onPostCreate reads that toolbar's colour for onToolbarSwatchReady.
 * While the screen is resumed, a Handler runs onDelayedAdLoad once per resume, and onPause cancels
 * it.
 */
package com.peldano.raftaar;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar, shows the
 * Up arrow when a parent screen can be reached, and hands the toolbar's colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay before onDelayedAdLoad, so the screen is laid out before an ad is asked for.
     */
    private static final long AD_LOAD_DELAY_MILLISECS = 1000;

    private final Handler adHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks in onPause finds and cancels exactly what onResume
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether any of a screen's parent screens is part of this app.
     */
    public static class NavigationChecker {
        /**
         * The style argument is not read; the answer depends only on whether Class.forName loads
         * one of the names. Example: with names A and B where only B loads, A's
         * ClassNotFoundException is swallowed and B gives true; an empty array gives false.
         */
        public boolean isAvailable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app, try the next one
                }
            }
            return false;
        }
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's background colour, or -1 when it has none, and the accent colour,
     * -1 for the theme's own.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, or the toolbar lookup finds nothing.
        setContentView();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Both the view and the subclass flag are needed; a layout without R.id.toolbar leaves the
        // window's own action bar untouched.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The swatch is handed over once the screen's onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up again with the same conditions as onCreate, so the swatch is sent only when
        // the toolbar was installed.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background yields a colour; gradients, images or no
            // background send -1, and the accent is always -1 here.
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable)background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The screens inflate their own items first and finish here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // The inflater and detail flag are not used here; the result is the platform's default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, returning to whatever lies beneath it in the back stack, rather
        // than starting a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and paired with removeCallbacks in onPause, so at most one run is
        // pending.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }
}
