/*
 * Reads the chosen player type from the app's default shared preferences and maps the stored enum
 * name back to a PlayerType.
 */
package com.peldano.raftaar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's player settings, in the default shared preferences file.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * An unknown stored name falls back to STREAM, the app's own player.
     */
    public static PlayerType getPlayerType(Context context) {
        // Opens the file that default preferences use, the package name plus "_preferences", so a
        // settings screen and this reader share one file.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // Names are compared by hand rather than through PlayerType.valueOf, which would throw on
        // a stored name that the enum no longer has.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
