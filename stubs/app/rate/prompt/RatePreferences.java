// Stand-in for the rate-prompt library's preferences, which is not served: its prefs file and launch count.
package app.rate.prompt;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePreferences {
    static final String PREF_FILE_NAME = "android_rate_pref_file";
    static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";

    private RatePreferences() {
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }
}
