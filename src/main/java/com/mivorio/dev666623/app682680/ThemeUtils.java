package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from a theme attribute such as R.attr.toolbar_theme, in three steps: the style the
 * attribute names, that style's text colour, and the colours drawn from it.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute names in the context's theme, or 0 when it names none. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to a style resolves to the
        // style's id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of the style applied over the context's theme. */
    static int getTextColor(Context context, int styleId) {
        TypedArray a = new ContextThemeWrapper(context, styleId).obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary});
        // Falls back to -1, which is opaque white (0xFFFFFFFF), when the style sets no colour.
        int color = a.getColor(0, -1);
        // The TypedArray must be recycled once it has been read.
        a.recycle();
        return color;
    }

    /** The text colour, made opaque. */
    static int getPrimaryColor(int themeColor) {
        // 0x80336699 becomes 0xFF336699.
        return themeColor | 0xFF000000;
    }

    /** The current colour with the theme colour's transparency. */
    static int getTintColor(int themeColor, int color) {
        // Theme colour 0x80FFFFFF with colour 0xFF112233 gives 0x80112233.
        return (color & 0x00FFFFFF) | (themeColor & 0xFF000000);
    }
}
