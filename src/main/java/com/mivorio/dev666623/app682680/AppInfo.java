package com.mivorio.dev666623.app682680;

import android.content.Context;

/**
 * The app's name for share texts: an id from getAppNameId, its text from getAppName.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource id of the app's label. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * An id of 0, which labelRes holds when the label is no resource, makes getString throw.
     */
    static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
