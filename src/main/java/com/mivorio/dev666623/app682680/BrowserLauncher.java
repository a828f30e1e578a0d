package com.mivorio.dev666623.app682680;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * Opens the URL in a browser; an ActivityNotFoundException reaches the caller when none is there.
     */
    static void openUrl(Context context, String url) throws ActivityNotFoundException {
        // Uri.parse does not check the address; a URL no installed app handles surfaces as the
        // exception.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
