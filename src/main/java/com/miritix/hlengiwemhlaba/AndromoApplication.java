/*
 * Tracks whether any of the app's activities is visible and sets up app-wide services when the
 * process starts. A lifecycle callback counts started activities and calls the static
 * foregroundListener when the count goes from 0 to 1 and from 1 to 0. By default that listener
 * forwards to ForegroundTracker. onCreate also stores the application context and resources in
 * static fields for getAppContext, runs AppStartup and AdHelper init, and configures the AppRate
 * prompt. attachBaseContext installs MultiDex before any of that runs.
 */
package com.miritix.hlengiwemhlaba;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    /**
     * Public and mutable; both callbacks check it for null, so setting it to null turns off
     * foreground notifications.
     */
    public static ForegroundListener foregroundListener = AndromoApplication::notifyForegroundChanged;
    private static Context appContext;
    private static Resources resources;
    /**
     * Number of activities between onStart and onStop. Moving from activity A to B starts B (count
     * 2) before A stops (count 1), so no background event fires in between.
     */
    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    static void notifyForegroundChanged(boolean isForeground) {
        if (isForeground) {
            ForegroundTracker.onEnterForeground();
        } else {
            // appContext is assigned in onCreate, which finishes before any activity starts, so it
            // is already set when this runs.
            ForegroundTracker.onEnterBackground(appContext);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount -= 1;
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

                startedActivityCount += 1;
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });

        resources = getResources();
        appContext = getApplicationContext();

        AppStartup.init();

        AdHelper.init(this);

        // Configure the rate prompt, record the install date once and count this launch
        AppRate ratePrompt = AppRate.with(this);
        // With these AppRate values the prompt may appear once one day has passed since install,
        // with no minimum launch count, and comes back 7 days after the user asks to be reminded
        // later.
        ratePrompt.setInstallDays(1);
        ratePrompt.setLaunchTimes(0);
        ratePrompt.setRemindInterval(7);
        ratePrompt.setMessage(R.string.rate_popup_text);
        // The install date is written on the first launch only and kept afterwards; the launch
        // count goes up by one on every process start, not on every activity start.
        ratePrompt.monitor();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can load during startup.
        MultiDex.install(this);
    }

    public interface ForegroundListener {
        public abstract void onForegroundChanged(boolean isForeground);
    }
}
