/*
 * Looks up values through the context's theme with resolveAttribute, following references to their
 * end, and turns them into resource ids or colour ints. getTitleColor is resolveColor applied to
 * the primary text colour. Each lookup builds a fresh TypedValue, so the methods share no state
 * and can be called in any order.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, 0 when the theme does not set it.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With references followed, resourceId is set when the attribute ends at a resource. A
            // literal value leaves it 0, so that case also returns 0.
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // Resources and attributes read through the returned context are styled by themeResId on
        // top of the base context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, used for titles.
     */
    public static int getTitleColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with the theme's disabled alpha applied, for indicators that are off.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Half opacity applies when the theme has no disabledAlpha. For example, opaque black with
        // 0.5 gets round(255 × 0.5) = 128 as its new alpha, and its red, green and blue parts are
        // kept.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A colour attribute of the theme, following references and taking a colour list's default
     * colour. -1 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A colour attribute can point at a colour state list resource, and its default colour is
        // the one for the plain state.
        if (value.resourceId != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
            if (colors != null) {
                return colors.getDefaultColor();
            }
        }
        // Otherwise data holds the colour itself, as when the theme sets a literal colour.
        return value.data;
    }
}
