package com.alleRel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a screen's theme, and from the themes it names
 * (such as its toolbar theme).
 */
public class ThemeAttrs {

    // the resource a theme attribute points to, or 0
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through the theme, so the final resource id is returned.
        // The result is 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // a context styled with the given theme
    public static Context obtainStyledTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTitleTextColor(Context context) {
        // Falls back to white when the theme has no primary text color.
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getUnselectedColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int getColor(Context context, int attr) {
        // With no fallback, a missing attribute gives 0, which is fully transparent.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        // The TypedArray is recycled right after the read, because it is drawn from a shared pool.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallbackColor);
        values.recycle();
        return color;
    }
}
