/*
 * Finds the app's display name: getLabelResId reads the label resource id from the application
 * info, and getLabel turns that id into text, using the package manager's label when the id is 0.
 */
package com.peldano.raftaar;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's label, as the manifest gives it, for share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getLabelResId(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null ? info.labelRes : 0;
    }

    /**
     * A label resource id of 0 or less is read through the package manager instead.
     */
    public static String getLabel(Context context, int labelResId) {
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
