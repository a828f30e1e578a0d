package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private static final String SITE = "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app";

    /**
     * Checks that the menu started MivorioAboutActivity and builds it from that same intent, so
     * whatever extras the home screen adds reach the tested activity.
     */
    private MivorioAboutActivity openAboutFromHomeMenu() {
        MivorioHomeActivity home = Robolectric.setupActivity(MivorioHomeActivity.class);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MivorioAboutActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MivorioAboutActivity.class, started).setup().get();
    }

    private static String text(MivorioAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutOpensFromHomeMenuAndShowsVersionBuildAndCopyright() {
        MivorioAboutActivity about = openAboutFromHomeMenu();
        assertEquals("Version 5.1.1", text(about, R.id.app_version));
        assertEquals("Build 5.1.1/457", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
    }

    @Test
    public void logoOpensWebPageOrSaysNoBrowser() {
        // With activity checking on, Robolectric throws when startActivity finds no matching
        // activity, so the first click takes the no-browser path and the test expects the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MivorioAboutActivity about = openAboutFromHomeMenu();

        about.findViewById(R.id.mivorio_logo).performClick();
        assertTrue(ShadowToast.showedToast(about.getString(R.string.error_loading_url)));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only after this VIEW intent for SITE resolves does the second click start an activity,
        // whose action and data are then checked.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(view, browser);
        about.findViewById(R.id.mivorio_logo).performClick();
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SITE, opened.getDataString());
    }
}
