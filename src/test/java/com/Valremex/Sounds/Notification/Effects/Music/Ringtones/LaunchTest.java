package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start, as the launcher does it: the MAIN/LAUNCHER activity, the splash delay, the
 * dashboard, and the screens it opens. Each screen reached prints its texts and is saved as a
 * PNG under target/screens/ (this is the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensSplashThenDashboardThenItsScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        // Robolectric's package manager hands out no icons: give it the manifest's, as a device would.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_view)).getDrawable());
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_icon_holder)).getDrawable());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_loading_circle).getVisibility());
        Screens.show(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent dashboardIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), dashboardIntent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class, dashboardIntent).setup().get();
        List<String> texts = Screens.show(dashboard);
        String title = ActivityTitles.get(dashboard, 0);
        assertTrue(texts.contains(title));
        ViewGroup buttons = dashboard.findViewById(R.id.dashboard_buttons);
        buttons.getChildAt(0).performClick();
        Intent screenIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio531033.class.getName(), screenIntent.getComponent().getClassName());

        // The sound list, expanded by the playlist manager, and its first sound playing
        ServiceHost host = new ServiceHost();
        ActivityController<Audio531033> screen = Robolectric.buildActivity(Audio531033.class, screenIntent).setup();
        Activity sounds = screen.get();
        host.run();
        texts = Screens.show(sounds);
        for (String sound : app.getResources().getStringArray(R.array.Audio531033_track_titles)) {
            assertTrue(texts.contains(sound));
        }
        assertTrue(host.service(AudioService.class).isPlaying());
        screen.pause().stop().destroy();
        host.close();
    }
}
