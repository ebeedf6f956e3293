// Stand-in for the ad service, which is not served: it sets nothing up and shows no ad.
package com.miritix.hlengiwemhlaba;

import android.content.Context;

final class AdHelper {
    private AdHelper() {
    }

    static void init(Context context) {
    }
}
