/*
 * Sets up a fake process for Robolectric tests. It resets shared statics, binds each service name
 * to the binder of one cached instance, and registers lengths for the bundled sounds with the
 * media player shadow. Binding and starting reach the same object because service() keeps one
 * controller per class. run() and deliverNext() feed started intents to those controllers, and
 * idle() and finishTasks() drain the loopers and the AsyncTask executor. A Host must be built
 * before anything binds, since binders are registered only in the constructor or in bind().
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric, which runs no services by itself: binding a service hands
 * out the binder of a real instance, and run() delivers each started intent to its service and
 * lets the loopers and background threads finish.
 */
final class Host {
    /**
     * The one application every test shares; all bind and start shadows are read from it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, filled lazily by service(), so a bound binder and later
     * started commands reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised before each delivery, so start ids begin at 1 and keep rising across run() and
     * deliverNext().
     */
    private int startId;

    /**
     * Any bind reaches AudioService, but the screen's bind of AudioCacheService reaches that one,
     * unless bind(Intent) names another service for that intent. The player knows the bundled
     * sounds and their lengths in milliseconds.
     */
    Host() {
        // Each host is a new process: no receiver or cache map of an earlier test's services is
        // left in these statics.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // The binder comes from the cached instance, so a later started intent to AudioService
        // changes the object the screen is bound to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // The intent Audio530055.onStart binds AudioCacheService with
        Intent cache = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null,
                app, AudioCacheService.class);
        // The match is on an equal intent, so the action, data and component here must be exactly
        // those the screen binds with; other binds fall back to the AudioService component
        // mapping.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));

        // A file descriptor names no file, so a sound is told by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform is set first, so this key is the same "asset@offset" source the app's
        // player will build from the asset's descriptor. beep, chime and buzz last 400, 700 and
        // 500 ms.
        ShadowMediaPlayer.addMediaInfo(sound("beep.ogg"), new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.addMediaInfo(sound("chime.ogg"), new ShadowMediaPlayer.MediaInfo(700, 0));
        ShadowMediaPlayer.addMediaInfo(sound("buzz.ogg"), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * The player's data source of a bundled sound in the audio folder.
     */
    static DataSource sound(String file) {
        // Closing the descriptor at the end is harmless, since only its offset and length go into
        // the source.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + file)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            // Wrapped unchecked so the static helper can be called from field setup and tests
            // without a throws clause; a missing asset fails the test with the cause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the launcher activity as the launcher does: the manifest's MAIN/LAUNCHER intent,
     * through create, start, resume and visible.
     */
    @SuppressWarnings("unchecked")
    ActivityController<Audio530055> launch() throws Exception {
        // Read from the manifest, so the test starts whatever activity is declared as the
        // launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast is unchecked; the launcher class must be Audio530055 or a subclass of it.
        Class<Audio530055> cls = (Class<Audio530055>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Audio530055> controller = Robolectric.buildActivity(cls, intent).setup();
        // Delivers the starts and binds the activity made during create, start and resume before
        // the test looks at the screen.
        run();
        return controller;
    }

    /**
     * Returns the single instance for a class. The first call creates it and runs onCreate; later
     * calls return the same object, so a test holding it sees what delivered intents did.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Binds made with an intent equal to this one reach its service.
     */
    void bind(Intent intent) throws Exception {
        // asSubclass fails with ClassCastException if the component is not a Service.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Registering again for an equal intent replaces the earlier mapping.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
    }

    /**
     * Long-presses a row as the window does: builds its context menu, then the activity gets the
     * item with that title as a chosen context item.
     */
    static boolean chooseContextItem(Audio530055 activity, View row, String title) throws Exception {
        // The menu builder is internal framework code, so it is reached by reflection and built
        // with the activity as its context.
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        // This asks the view's context-menu listener, normally the activity, to fill the menu, as
        // a long press would.
        row.createContextMenu((ContextMenu) menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared exactly and the first match wins.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // A title the menu lacks fails the test instead of returning false.
        throw new AssertionError("No context item " + title);
    }

    /**
     * Delivers started intents and runs queued work until nothing is left.
     */
    void run() throws Exception {
        // Each round idles and then delivers one started intent, because a command may post work
        // that starts further intents. The loop ends when none is queued, or after 100 deliveries.
        for (int round = 0; round < 100; round++) {
            // Idling first lets work posted by the previous command queue its own starts before
            // the check.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Makes sure a controller exists, so the services.get below never returns null.
            service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Delivers the next started intent alone, leaving background threads at their work, so a
     * service can be reached while its worker is busy.
     */
    void deliverNext() throws Exception {
        // No idling happens here, so posted work and worker threads stay where they are.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(cls);
        services.get(cls).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Waits for the AsyncTasks started so far, which run on real threads one after another, then
     * idles as run() does so their results arrive.
     */
    static void finishTasks() throws Exception {
        // The serial executor runs tasks in order, so this latch counts down only after every task
        // queued before it. The wait gives up after 10 seconds without failing.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Lets every looper, background ones included, run what it has queued.
     */
    static void idle() {
        // Three passes, because work on one looper can post to another. A chain longer than that
        // is left queued.
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Background loopers run first, so results they post to the main looper are
                // handled in the same pass.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
