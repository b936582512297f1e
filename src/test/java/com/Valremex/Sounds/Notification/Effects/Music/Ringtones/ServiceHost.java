package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: plays Android's part for the app's services. One instance runs per service class;
 * bound services connect to it, and each started intent is handed to it, IntentService work
 * included. Every sound lasts 1 s.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        String p = "com.Valremex.Sounds.Notification.Effects.Music.Ringtones.";
        bindable(new Intent(p + "audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(p + "audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(p + "AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class);
    }

    /**
     * Lets bindService with an intent like this one connect to its service. Robolectric also
     * lists the bind intent among the started ones, and run() hands it on as Android would not:
     * the screen binds with START actions, which the services take as "nothing to do".
     */
    private void bindable(Intent intent, Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    /** The running service of that class, created on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type.getName(), service);
        }
        return type.cast(service.get());
    }

    /**
     * Destroys the services, so that none stays registered with the LocalBroadcastManager, which
     * outlives a test.
     */
    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /** Hands each started intent to its service and runs the work it causes, until none is left. */
    void run() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
