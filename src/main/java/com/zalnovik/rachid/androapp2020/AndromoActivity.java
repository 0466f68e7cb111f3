/*
 * Base activity for the app's screens. onCreate initialises NetworkState and asks the subclass to
 * set its content view. When the subclass enables the toolbar and its layout has one, onCreate
 * installs it as the action bar, with an up arrow only when a parent screen is reachable.
 * onPostCreate then passes the theme's primary colour to onToolbarSwatchReady. An up press starts
 * the first loadable class from getParentClassNamesArray with CLEAR_TOP and finishes this screen.
 * Subclasses supply the parent names and override the hooks that do nothing by default.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view and toolbar, gives it the toolbar
 * colours, and navigates up to the first parent class that can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Both checks are needed: a layout without R.id.toolbar gives null, and then
        // setSupportActionBar is skipped.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    // the subclass's views exist only after its onCreate, so the colours are handed on here
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The accent colour is always -1 here, and only the primary colour comes from the
            // theme.
            onToolbarSwatchReady(Util.getColorFromAttr(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * This overload is not an override. It calls the framework's onCreateOptionsMenu, ignores what
     * that returns, and returns the caller's show flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button with a reachable parent is handled here. Other items, and a home
        // press when no parent class loads, fall through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentNavigation.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance and removes the screens above
                // it instead of stacking a new one. finish then ends this screen too.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
    }

    public String[] getParentClassNamesArray() {
        // With no names by default, findParent returns null, so up navigation stays off unless a
        // subclass overrides this.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Finds the parent screen among the class names the activity names.
     */
    public static class ParentNavigation {
        static Class<?> findParent(AndromoActivity activity) {
            // Names are tried in order, and the first one that loads and is an Activity wins. An
            // empty array, or a list where nothing qualifies, gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this build
                }
            }
            return null;
        }

        // every style of the app's screens navigates the same way
        public boolean isReachable(AndromoActivity activity, String style) {
            // The style argument is not read.
            return findParent(activity) != null;
        }
    }
}
