package com.obvavik.animalbirdsounds;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Plays the system's part for the app under Robolectric: runs the services the app starts (one instance a class, as
// the system keeps them), binds AudioCacheService, and records the app's local broadcasts.
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    private int startId;

    AppHost(String... actions) {
        // Each test starts as a new process: no receivers and no cache maps of an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return ((T) controller.get());
    }

    // AudioCacheService, made the service that bindService() connects to.
    AudioCacheService audioCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return (service);
    }

    // Hands each intent the app started to its service, as the system does.
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ((intent.getAction() == null) && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                // Robolectric lists the player's bindService() here too; the system starts nothing for it.
                continue;
            }
            try {
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Waits until the started services have handled every intent, so that no work of this test reaches the next.
    void finish() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs services and the main looper until the condition holds; fails after ten seconds.
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The first recorded broadcast of the action not taken yet, waiting for it.
    Intent next(String action) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return (received.remove(intent));
                }
            }
            return (false);
        });
        return (found[0]);
    }

    // Whether a broadcast of the action was recorded and not taken.
    boolean has(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return (true);
            }
        }
        return (false);
    }
}
