// Stand-in for the analytics service switch: it only keeps whether analytics is on.
package com.mivorio.dev666623.app682680;

import android.content.Context;

final class AnalyticsManager {
    private static boolean enabled;

    private AnalyticsManager() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void enable() {
        enabled = true;
    }

    static void disable(Context context) {
        enabled = false;
    }
}
