package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;

/**
 * The app's name, as the screens show it when they have no track to name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, 0 when the label is plain text.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return appNameResId != 0 ? context.getString(appNameResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
