/*
 * Resolves theme attributes into colors or resource ids, and derives active and inactive text
 * colors from the theme.
 */
package com.galmerio.alviadut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.BLACK);
        // recycle returns the array to the pool, so the color must be read before it.
        a.recycle();
        return color;
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Gives 0 when the theme lacks the attribute, or when the attribute resolves to no
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getActiveColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    static int getInactiveColor(Context context, int activeColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Black is resolveColor's not-found default, so a black result takes the fallback: the
        // active color's RGB at half alpha, e.g. 0xFF202020 becomes 0x80202020.
        return color != Color.BLACK ? color : (activeColor & 0x00ffffff) | 0x80000000;
    }
}
