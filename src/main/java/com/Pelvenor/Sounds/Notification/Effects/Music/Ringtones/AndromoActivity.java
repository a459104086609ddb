/*
 * Common base for the app's screens. onCreate has the subclass set its content view, then shows
 * the Up arrow or hides the action bar, and posts the delayed ad-load hook to run after the first
 * layout. onPostCreate then resolves the toolbar colours from the theme and passes them to
 * onToolbarSwatchReady. Up handling depends on isParentReachable, which this base answers false.
 * ParentChecker decides reachability on its own, by testing whether a named parent class can be
 * loaded. Subclasses must supply the content view, the parent class names and the analytics
 * strings.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar with its title and its Up
 * button, and hands the theme's toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity's parent list names a screen other than the activity itself
         * that exists in this app. navigationStyle is the app's navigation style ("material");
         * every style offers Up when there is such a parent.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            // Parent names in the array are relative to the package, so the prefix plus a name
            // gives the full class name that Class.forName must find.
            String prefix = activity.getPackageName() + ".";
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String parentName = prefix + className;
                // A screen that lists itself as a parent is skipped, so it never counts as its own
                // Up target.
                if (!parentName.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(parentName);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow appears only when isParentReachable says so, and onOptionsItemSelected
                // applies the same check, so the arrow and its handling agree.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Ads are loaded once the screen has been drawn, so they do not hold up its start.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted task may run after the screen has begun closing; the check keeps ads
                // from loading for a finishing activity.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The subclass has set up its views in onCreate by now, so the toolbar colours reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 tells onToolbarSwatchReady to take the title colour from the theme; it stays -1 when
        // the toolbar_theme attribute resolves to 0.
        int titleColor = -1;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            titleColor = ThemeUtils.getTitleColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }

        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen, returning to whatever lies below it in the back stack; no
        // parent activity is started.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its own menu. With
     * addCommonItems the base would add the items every screen shares; this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * The base answers false, so neither the Up arrow nor the home-button handling is active
     * unless a subclass overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * panelColor is the toolbar's colour, -1 when the theme has none; titleColor the colour of
     * text on it, -1 to take it from the theme.
     */
    protected void onToolbarSwatchReady(int panelColor, int titleColor) {
    }

    protected void onDelayedAdLoad() {
    }
}
