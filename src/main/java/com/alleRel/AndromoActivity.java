package com.alleRel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. It shows the screen's content view,
 * sets up its toolbar (with Up when a parent screen can be reached),
 * and calls the screen's hooks once the toolbar colors are known and,
 * a little later, when the content ads may be loaded.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // the class names of the screens this screen goes Up to
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    // calls setContentView(int) with the screen's layout
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the screen has built its views: give it the toolbar's colors
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(),
                    ThemeAttrs.getTitleTextColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // the toolbar's background and title colors, for the screen to match
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    // the content ads may be loaded now
    public void onDelayedAdLoad() {
    }

    // called by a screen once it has filled its options menu; this app adds no common items
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen can go Up: one of its parent screens is an activity of this app.
     */
    public static class ParentChecker {
        // every screen uses the "material" navigation style: Up in the toolbar
        public boolean isReachable(Activity activity, String navigationStyle) {
            try {
                ActivityInfo[] screens = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    for (ActivityInfo screen : screens) {
                        if (screen.name.equals(parent)) {
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // this app is always installed
            }
            return false;
        }
    }
}
