package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the screen's theme, for tinting the player controls like the
 * toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, such as the toolbar's style; 0 when the
     * theme does not set it.
     */
    public static int resolveAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour that a theme attribute holds, such as colorPrimary; 0 when it holds none.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
