/*
 * Each test that touches services builds one Host before starting any. The constructor sets the
 * media duration, clears Glide and registers the bind answers, which creates every service that
 * isn't an IntentService up front. After any action that starts services a test calls run();
 * settle() is used when the app's background threads also need time; shutDown() belongs in
 * teardown. The services map is the state everything shares: service(), start() and the bind
 * answers all go through it, so a test inspecting a service sees the same instance its intents
 * reached.
 */
package com.mivorio.dev137436.app280497;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, shared by the start and the tests: it creates each
 * service the manifest declares when it is first started or bound, answers binds with the
 * service's own binder, runs the intents started for services (waiting for an IntentService's work on
 * its own thread), and gives every MediaPlayer data source a duration. Like a new process, it
 * starts with no Glide: Robolectric keeps Glide's static instance from one test to the next, with
 * the loads left running in an earlier test's, which a later load of the same image would join and
 * never see complete.
 */
public final class Host {
    /**
     * Every MediaPlayer data source reports this length; tests idle past it to make a track
     * finish.
     */
    public static final int MEDIA_DURATION_MS = 180_000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use and destroyed by shutDown.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison compares intents by their contents rather than by identity, so a started
     * intent equal to a registered bind intent is recognised in run().
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Start ids handed to onStartCommand keep increasing for as long as this Host lives; the first
     * is 1.
     */
    private int startId;

    public Host() {
        // The provider is static, so it stays in place for later tests too.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        try {
            Field glide = Glide.class.getDeclaredField("glide");
            glide.setAccessible(true);
            // Nulling the static instance makes the next Glide use build a new one.
            glide.set(null, null);
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo serviceInfo : info.services) {
                    Class<?> cls = Class.forName(serviceInfo.name);
                    // IntentServices get no bind answer; answerBind creates each of the others now
                    // through service().
                    if (!IntentService.class.isAssignableFrom(cls)) {
                        answerBind(cls.asSubclass(Service.class), null);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The screens bind to these services with a START action in the intent.
        answerBind(AudioService.class, app.getPackageName() + ".audio.action.START");
        answerBind(AudioCacheService.class, app.getPackageName() + ".AudioCache.action.START");
    }

    /**
     * Answers binds to the service whose intent carries this action (or none) with its binder.
     * Robolectric also lists a bind among the started services; run() leaves such intents out.
     */
    private void answerBind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service(cls).onBind(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    /** The running instance of a service, created on first use. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /** Runs the started service intents, and those they start, until none is left. */
    public void run() {
        // The cap of 1000 rounds turns services that keep starting each other into a failure
        // instead of a hang.
        for (int round = 0; round < 1000; round++) {
            // Idling first lets main-thread work that starts services queue its intents before the
            // queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists binds among the started services too; those intents are skipped.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
        }
        throw new IllegalStateException("services keep starting each other");
    }

    private void start(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The work runs on the service's own thread; wait until it is done.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                // onHandleIntent runs on the IntentService's own looper, a private field; idling
                // that looper runs the work to the end before start returns.
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services a few times, giving the app's own threads (downloads, tasks) time between. */
    public void settle() throws InterruptedException {
        // Four rounds with 50 ms sleeps give download threads at least 200 ms in total, with the
        // main looper idled after each sleep so posted results are delivered.
        for (int i = 0; i < 4; i++) {
            run();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Destroys every service it created. */
    public void shutDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Idling after destroy lets work posted during onDestroy run now rather than leak into the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
