package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook before the subclass's own
 * onCreate body runs, then sets up the action bar from the isToolbarEnabled, isDetailActivity and
 * isParentReachable hooks, and the status bar colour when getHandleCustomWindowColor says so.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the activity's theme is of a given family, by the theme's resource name.
     */
    public static class ThemeChecker {

        /**
         * True when the resource name of the activity's theme (or else the application's) holds
         * name, ignoring case.
         */
        public boolean isTheme(Context context, String name) {
            int theme = 0;
            try {
                if (context instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) context;
                    theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                }
                if (theme == 0) {
                    theme = context.getApplicationInfo().theme;
                }
                return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Sets this screen's layout; called by onCreate before the subclass's body runs.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Once the screen is built, hands the toolbar theme's colours to onToolbarSwatchReady: the
     * toolbar colour as title colour and the text colour readable on it as accent.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
            onToolbarSwatchReady(toolbarColor, ThemeUtils.getTextColorFor(toolbarColor));
        }
    }

    /**
     * The up button leaves this screen for the one that opened it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Ends the subclass's own menu set-up; addDefaultItems is accepted for callers, and this
     * base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * Called once the first layout pass has been posted, when a banner may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Class names, relative to the package, of the screens this one may go back to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's colours; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int accentColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }
}
