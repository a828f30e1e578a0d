// Stand-in for the app's ad glue: ad services are not rebuilt, so it shows no ad.
package com.mivorio.dev666623.app682680;

final class AdHelper {
    private AdHelper() {
    }

    static void initialize() {
    }
}
