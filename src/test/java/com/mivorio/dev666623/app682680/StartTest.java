/*
 * Launches the app from its package's launch intent under Robolectric and inspects the first
 * screen. The launcher class is resolved by reflection from that intent and built through the full
 * lifecycle. The window's decor view is then walked for visible text and drawn at a fixed 480 by
 * 800 pixels. The test passes when that activity is the home activity and the app name is among
 * the collected texts.
 */
package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): starts the stand-in radio server, launches the manifest's launcher activity,
 * prints the texts on its screen and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsOnHomeScreen() throws Exception {
        RadioServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is read from the launch intent, so the test follows whatever the
        // manifest declares rather than naming a class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup drives create, start and resume, and visible attaches the window so the decor view
        // can be walked and drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println(text);
        }
        // The decor view is measured and laid out at exactly 480 by 800, so it fills the bitmap of
        // the same size when drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(MivorioHomeActivity.class, activity.getClass());
        assertTrue(texts.contains(activity.getString(R.string.app_name)));
    }

    /**
     * Walks the view tree depth first in child order; a view that is not VISIBLE is skipped along
     * with its whole subtree, and empty texts are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
