/*
 * Provides theme-based colours for the player controls. It resolves theme attributes to resource
 * ids or colour values, and reads a theme's background colour. From that background it computes a
 * readable foreground colour and a dimmed version of an active colour. All methods are static and
 * keep no state.
 */
package com.peldano.raftaar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes and derives the player controls' tints from them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The window background colour of the given theme, black when it sets none.
     */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        // Reads the attribute from the given theme style rather than from the context's own theme,
        // so any theme can be inspected.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycling in finally returns the TypedArray to the framework even when getColor
            // throws.
            a.recycle();
        }
    }

    /**
     * White on dark backgrounds and black on light ones, at the controls' alpha of 0xdf.
     */
    public static int getContrastColor(int backgroundColor) {
        // Weights the channels by 0.299, 0.587 and 0.114 and scales the sum to the range 0 to 1. A
        // background of 0xff303030 (48 per channel) gives 0.19, so the result is white; 0xffe0e0e0
        // gives 0.88, so the result is black.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance < 0.5 ? 0xdfffffff : 0xdf000000;
    }

    /**
     * The active colour half way towards the background, for indicators whose mode is off.
     */
    public static int blendInactiveColor(int backgroundColor, int activeColor) {
        // Averages each channel and keeps the active colour's alpha: 0xdfffffff over a black
        // background gives 0xdf7f7f7f.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }

    /**
     * Returns TRANSPARENT when the theme lacks the attribute, the literal value when the attribute
     * holds a colour directly, and otherwise the colour of the resource it names.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        // The colour types form a contiguous range of TypedValue types, so this test accepts every
        // literal colour format.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A reference to a colour resource or colour state list is resolved against this context's
        // theme.
        return context.getResources().getColor(value.resourceId, context.getTheme());
    }
}
