package com.miritix.hlengiwemhlaba;

import android.content.Context;

/** The application's label. */
final class AppLabels {
    private AppLabels() {
    }

    /** String resource of the application's label, or 0 when the label is not a resource. */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A positive labelRes is read as a string resource; 0 falls back to the package manager's
     * label for the application.
     */
    static String getLabel(Context context, int labelRes) {
        return labelRes > 0 ? context.getString(labelRes)
                : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
