package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: the subclass's layout from the setContentView() hook, its Toolbar as the
 * action bar, Up to the parent (detail screens close) and analytics screen tracking.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * A screen reaches its parent when it is a detail screen of a list, or when it is one of the
     * screens that the home screen lists.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            MivorioActivity screen = (MivorioActivity) activity;
            // The array holds simple class names, because that is what is compared.
            return screen.isDetailActivity()
                    || Arrays.asList(screen.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The action bar is non-null here because setSupportActionBar was just called.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen is tracked from onStart to onStop, so each visible period is recorded
        // separately.
        Analytics.startScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopScreen(this);
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** The audio screens return through this after inflating their menu; show says whether it is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns false when show is false, which hides the menu.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A listed screen returns to home with CLEAR_TOP, which reuses an existing
            // HomeActivity in the task and closes the screens above it. A detail screen only
            // finishes, showing the list beneath it.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when ads may load after the screen was created; there is nothing to load here. */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // With the default false, Up is hidden and the home item is left to the superclass.
        return false;
    }
}
