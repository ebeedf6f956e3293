// Stand-in for the rate-prompt library, which is not served: the settings the app writes, kept for the prompt.
package app.rate.prompt;

import android.content.Context;

public final class RatePrompt {
    public final Context context;
    public int installDays;
    public int launchTimes;
    public int remindInterval;
    public final DialogOptions dialogOptions = new DialogOptions();

    private RatePrompt(Context context) {
        this.context = context;
    }

    public static RatePrompt with(Context context) {
        return new RatePrompt(context);
    }

    public static final class DialogOptions {
        public int messageTextResId;
    }
}
