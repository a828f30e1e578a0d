/*
 * Subclasses supply their layout through setContentView() and may override the boolean hooks.
 * onCreate calls that hook before looking up R.id.toolbar, so the action bar is set only when the
 * layout holds that view. The ad hook runs from a callback posted in onStart and removed in
 * onStop, so a screen stopped within half a second never gets onDelayedAdLoad. Up navigation
 * starts the first class name of the parent array and finishes this screen.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content through the setContentView() hook, sets up the
 * toolbar, navigates Up to the parent screen and loads the ad once the screen has started.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 500;

    /**
     * Built without a looper argument, so it posts to the looper of the thread constructing the
     * activity, where onDelayedAdLoad then runs.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Called once the toolbar is set up; -1 means no colour was chosen and the theme's is kept.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches the layout this hook sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Shows the Up arrow only when isParentReachable() is true, and the base returns
                // false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                onToolbarSwatchReady(-1, -1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        // Pairs with the post in onStart: stopping and starting again within 500 ms leaves one
        // pending load, not two.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        // setTitle also sets the title that getActivityTitleForAnalytics reads through getTitle.
        setTitle(titleRes);
    }

    /**
     * Adds the About item when showAbout is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAbout) {
        if (showAbout) {
            inflater.inflate(R.menu.home_options_menu, menu);
        }
        // With showAbout false nothing is inflated here and the menu is left to the superclass.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning false leaves the home press to other handlers when no parent is
                // reachable.
                if (!isParentReachable()) {
                    return false;
                }
                // Only the first entry of the array is used; an empty array throws
                // ArrayIndexOutOfBoundsException.
                Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, finishing the
                // screens above it, instead of stacking a new copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            case R.id.about:
                startActivity(new Intent(this, MivorioAboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tells whether Up navigation applies: the app's theme must be of the given style family.
     */
    static class ParentChecker {
        boolean isReachable(Context context, String style) {
            ApplicationInfo info = context.getApplicationInfo();
            // A theme id of 0 means the application declares no theme, so there is no name to
            // match.
            if (info.theme == 0) {
                return false;
            }
            String themeName = context.getResources().getResourceEntryName(info.theme);
            // A case-insensitive substring test: style "Dark" matches an entry named
            // "app_dark_theme".
            return themeName.toLowerCase().contains(style.toLowerCase());
        }
    }
}
