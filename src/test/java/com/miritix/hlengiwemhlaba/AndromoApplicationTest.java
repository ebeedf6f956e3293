package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startRecordsRatePromptStateAndReportsForeground() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertTrue(installDate > 0L);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ForegroundTracker.inForeground);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertTrue(ForegroundTracker.inForeground);
        second.pause().stop();
        assertFalse(ForegroundTracker.inForeground);
    }
}
