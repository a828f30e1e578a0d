// Stand-in for the app's ad glue: ad services are not rebuilt, so it shows no ad.
package com.mivorio.dev666623.app682680;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void initialize() {
    }

    /** Would load an ad into the layout; the layout stays empty. */
    static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen comes back. */
    static void resume() {
    }
}
