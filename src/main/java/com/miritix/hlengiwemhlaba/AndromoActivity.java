package com.miritix.hlengiwemhlaba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: an AppCompat activity whose layout comes from the screen's
 * setContentView() hook and whose toolbar is the action bar, with Up navigation when a parent
 * screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the layout has no R.id.toolbar view; setToolbarTitle then sets only the window
     * title.
     */
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform onCreate comes first and the layout second, so findViewById below can find
        // the toolbar.
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar view, or when the screen turns the toolbar off, no support action bar
        // is set and no colour callback runs.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            // This runs inside super.onCreate, so an override runs before any code the subclass
            // has after its own super call.
            onToolbarSwatchReady(-1, -1);
        }
        // The post runs only after onCreate returns and the current message ends. A screen that is
        // already finishing by then skips the ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
        setTitle(titleRes);
    }

    /** Completes the options menu after the screen has inflated its own items into it. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hasOwnItems) {
        // Only the menu reaches the platform's handler, and its answer is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only while a parent is reachable. Otherwise the item goes to the
        // platform.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentResolver.firstParent(this);
            if (parent != null) {
                // CLEAR_TOP brings an existing instance of the parent forward and drops the
                // screens above it, instead of stacking a new one.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // This screen finishes even when no parent class could be loaded.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called with the toolbar's title and body colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
    }

    /** Called once the screen is shown, when ads may load. */
    public void onDelayedAdLoad() {
    }

    /** Finds whether a screen's parent screen, named in its parent class names, is in the app. */
    public static class ParentResolver {
        /**
         * Reachable when at least one listed parent class can be loaded; the theme argument does
         * not change the answer.
         */
        public boolean isReachable(Activity activity, String theme) {
            return firstParent(activity) != null;
        }

        static String firstParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                // Names are tried in array order, and the first one Class.forName loads wins.
                // Class.forName also initialises that class.
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return name;
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this app.
                    }
                }
            }
            // Null for a screen that is not an AndromoActivity, for an empty array, or when no
            // name loads.
            return null;
        }
    }
}
