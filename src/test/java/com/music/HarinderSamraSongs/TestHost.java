package com.music.HarinderSamraSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the tests: binds the app's services, starts the launcher activity and
 * hands started services their intents.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();

    final Map<Class<?>, Service> services = new HashMap<>();

    TestHost() {
        // LocalBroadcastManager is a static singleton: drop the receivers of earlier tests' screens.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IBinder player = bind(AudioService.class, "com.music.HarinderSamraSongs.audio.action.START");
        bind(AudioCacheService.class, "com.music.HarinderSamraSongs.AudioCache.action.START");
        // A bind with any other intent, such as a PLAY intent, reaches the player too.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player);
    }

    private IBinder bind(Class<? extends Service> serviceClass, String action) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        services.put(serviceClass, service);
        Intent intent = new Intent(action, null, app, serviceClass);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    /** Starts the activity that the manifest's launcher intent names, and lets it settle. */
    ActivityController<Audio534745> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio534745> controller = Robolectric.buildActivity(Audio534745.class, launcher).setup();
        settle();
        return controller;
    }

    /** Delivers every started service intent, as Android would, until none is left. */
    void settle() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    void deliver(Intent intent) {
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = services.get(serviceClass);
        if (service == null) {
            service = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
            services.put(serviceClass, service);
        }
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            // IntentService works on its own thread; wait until it has handled the intent.
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
