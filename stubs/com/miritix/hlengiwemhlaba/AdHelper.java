// Stand-in for the ad service, which is not served: it sets nothing up and shows no ad.
package com.miritix.hlengiwemhlaba;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void init(Context context) {
    }

    static void loadInto(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
