/*
 * Checks under Robolectric that AndromoApplication.onCreate stores AppRate's install date once and
 * counts every launch. It also checks that ForegroundTracker reports the foreground while any
 * activity is started, and not after the last one stops.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startRecordsRatePromptStateAndReportsForeground() throws Exception {
        // AppRate keeps the context of the first application made in this JVM, as one process would; this test's
        // application starts as a first install's new process does, without it and with no rate prompt state.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The private static singleton is cleared by reflection so that AppRate is set up again
        // for this application.
        singleton.setAccessible(true);
        singleton.set(null, null);
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // commit writes synchronously, so the preferences are empty before onCreate runs.
        prefs.edit().clear().commit();
        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        // The first launch must store a non-zero install date.
        assertTrue(installDate > 0L);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A second onCreate counts as a second launch: the install date keeps its first value and
        // the launch count becomes 2.
        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ForegroundTracker.inForeground);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity stops while the second is still started, so the app stays in the
        // foreground.
        first.pause().stop();
        assertTrue(ForegroundTracker.inForeground);
        second.pause().stop();
        // Once the last started activity stops, the app is no longer in the foreground.
        assertFalse(ForegroundTracker.inForeground);
    }
}
