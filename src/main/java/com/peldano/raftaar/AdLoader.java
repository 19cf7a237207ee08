/*
 * Lets screens ask for a content ad with no ad network involved: loadContentAd only empties and
 * hides the given layout, and isEnabled always reports false, so callers can skip ad work.
 */
package com.peldano.raftaar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network, so it shows no ad. The content ad
 * layout is hidden, so the list keeps the room.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static boolean isEnabled() {
        return false;
    }
}
