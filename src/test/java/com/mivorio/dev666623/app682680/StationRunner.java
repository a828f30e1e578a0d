package com.mivorio.dev666623.app682680;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the app as the system would: the bound AudioService and AudioCacheService, and every service a screen starts,
 * run when the test calls runServices(). Robolectric's MediaPlayer stand-in plays every source.
 */
class StationRunner {
    /**
     * Every service and both bind intents use this application as their context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService audioCacheService;
    /** What the players were asked to play, in order. */
    final List<DataSource> played = new ArrayList<>();
    /**
     * Keyed by class name, so a started intent reaches the same instance that was bound and that a
     * test reads through service().
     */
    private final Map<String, Service> services = new HashMap<>();
    /** The stations opened, which close() leaves as the user would. */
    private final List<ActivityController<?>> stations = new ArrayList<>();
    /** The stations' bind intents, which Robolectric also lists as started. */
    private final Intent audioBind = new Intent("com.mivorio.dev666623.app682680.audio.action.START", null, app, AudioService.class);
    /**
     * Binding is matched with Intent.filterEquals, so an intent that differs in action, data or
     * component would find no binder, while extras don't matter.
     */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    StationRunner() throws Exception {
        // The server outlives each runner, since start() returns at once when it already runs.
        RadioServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every source reports 600000 ms (ten minutes) of length and prepares after 10 ms.
            return new ShadowMediaPlayer.MediaInfo(600000, 10);
        });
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
        // getChildAt counts the rows on screen, so it matches the adapter position only while the
        // list shows its first row at the top.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> station = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(station, intent).setup();
        stations.add(controller);
        // The station may start services while it is created and resumed, and its playlist loads
        // only once they have run.
        runServices();
        return controller;
    }

    /** Closes the stations opened, so that none of them hears a later test's broadcasts. */
    void close() {
        for (ActivityController<?> station : stations) {
            // Pause, stop, destroy is the order the lifecycle needs.
            station.pause().stop().destroy();
        }
        idle();
    }

    /** Runs every service intent started so far, and what those start, then idles the main looper. */
    void runServices() throws Exception {
        // Work posted on the main looper may start services too, so it runs before the queue is
        // read.
        idle();
        // The queue is read again after each intent, so services started while one is handled are
        // run as well.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Service service = service(Class.forName(name).asSubclass(Service.class));
            // A null action becomes "null" here and is handled as a job. An IntentService gets its
            // job on this thread, so the test needs no worker thread; cancel actions take
            // onStartCommand instead.
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                // onHandleIntent is protected, and invoking it through IntentService's declaration
                // still runs the subclass's override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Lets what the service posted run before the next intent.
            idle();
        }
    }

    /** The running instance of the service, created on first use. */
    <S extends Service> S service(Class<S> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // Only onCreate runs, and the instance lives as long as the runner.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** The list's rows, laid out on a phone-sized screen. */
    static RecyclerView list(Activity station) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // A RecyclerView makes its rows only on layout, so without this getChildAt gives null. How
        // many rows exist depends on their height within 800 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The context menu the row at the position builds, as a long press would. */
    static ContextMenu contextMenu(Activity station, int position) throws Exception {
        // The framework's own context menu class is hidden from the SDK, so it is built by
        // reflection.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(station);
        list(station).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** Selects the row's context menu item of the group. */
    void selectContextItem(Activity station, int position, int group) throws Exception {
        ContextMenu menu = contextMenu(station, position);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is selected.
            if (menu.getItem(i).getGroupId() == group) {
                station.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Asks for the row's track info and waits for the dialog that the lookup ends with. */
    android.app.Dialog trackInfo(Activity station, int position) throws Exception {
        // Otherwise a dialog from an earlier lookup would end the wait at once.
        org.robolectric.shadows.ShadowDialog.reset();
        selectContextItem(station, position, 6);
        // The lookup runs off the main thread. Sleeping gives it real time, about 5 s over 200
        // rounds, and idling runs its result. Any other dialog shown meanwhile doesn't end the
        // wait.
        for (int i = 0; i < 200; i++) {
            idle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no track info dialog");
    }

    void idle() {
        // Advances the main looper's clock by 50 ms and runs what falls due by then; later tasks
        // stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
