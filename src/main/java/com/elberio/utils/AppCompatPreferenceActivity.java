/*
 * Lets a PreferenceActivity show an AppCompat action bar by routing content views, menus, titles
 * and lifecycle events to an AppCompatDelegate. The delegate is created on first use and then
 * shared by every override, so getSupportActionBar, the menu calls and the setContentView variants
 * all act on the one decor the delegate builds.
 */
package com.elberio.utils;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PreferenceActivity} utility to support AppCompat toolbar header with the
 * {@link android.support.v7.app.ActionBar}.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created lazily by getDelegate and kept for the activity's lifetime; every override goes
     * through that getter, never this field directly.
     */
    private AppCompatDelegate compatDelegate;

    private AppCompatDelegate getDelegate() {
        if (compatDelegate == null) {
            // The null second argument means no separate AppCompatCallback is registered; the
            // activity itself is the window the delegate wraps.
            compatDelegate = AppCompatDelegate.create(this, null);
        }
        return compatDelegate;
    }

    /**
     * Get the {@link android.support.v7.app.ActionBar}.
     *
     * @return {@link android.support.v7.app.ActionBar} compat toolbar header instance
     */
    public ActionBar getSupportActionBar() {
        // Returns the delegate's bar rather than the platform getActionBar(), which this activity
        // does not use.
        return getDelegate().getSupportActionBar();
    }

    /**
     * Additional content view being added to
     *
     * @param view   top layout view
     * @param params layout params
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Added views go into the delegate's decor, next to the content set by setContentView.
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus inflated by subclasses use the delegate's inflater, so they match the AppCompat
        // bar that shows them.
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Forwarded so the delegate rebuilds the options menu on the AppCompat bar.
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The superclass runs first, then the delegate adjusts its bar and resources to the new
        // configuration.
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory and the delegate's onCreate must run before super.onCreate, so
        // AppCompat's inflater factory is set before PreferenceActivity inflates any views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is torn down only after the superclass has finished its own destruction.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate finishes its decor set-up here, after the superclass's onPostCreate.
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat bar's title in step with each change to the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes into the delegate's decor, which hosts the AppCompat bar; calling the
        // superclass instead would place it outside that decor.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams param) {
        getDelegate().setContentView(view, param);
    }
}
