package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionInfo {
    private VersionInfo() {
    }

    /**
     * The package's version name, or an empty string when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            // versionName can still be null when the manifest sets none; only a missing package
            // gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
