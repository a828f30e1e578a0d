package com.mivorio.dev666623.app682680;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the app as the system would: the bound AudioService and AudioCacheService, and every service a screen starts,
 * run when the test calls runServices(). Robolectric's MediaPlayer stand-in plays every source.
 */
class StationRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService audioCacheService;
    private final Map<String, Service> services = new HashMap<>();
    /** The stations' bind intents, which Robolectric also lists as started. */
    private final Intent audioBind = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    StationRunner() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        audioCacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), audioCacheService);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), audioCacheService.onBind(null));
    }

    /** Opens the station listed at the position on the home screen, with its playlist loaded. */
    <T extends Activity> ActivityController<T> openFromHome(int position) throws Exception {
        MivorioHomeActivity home = Robolectric.setupActivity(MivorioHomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.station_list);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> station = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
        runServices();
        return controller;
    }

    /** Runs every service intent started so far, and what those start, then idles the main looper. */
    void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
