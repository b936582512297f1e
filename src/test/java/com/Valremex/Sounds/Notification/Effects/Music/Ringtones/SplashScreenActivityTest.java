/*
 * Tests SplashScreenActivity's static helpers: the clamped scaling arithmetic, the layout it reads
 * off a matrix-scaled ImageView, and the launch timer. The timer must subtract the time since the
 * splash started from its delay.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The rules the launch rests on. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void clampScaledScalesOffsetsAndClamps() {
        // scale × size + offset, clamped to 0…max: 0.5×616 = 308, plus 20 gives 328. 308 − 400 =
        // −92 clamps to 0, and 328 clamps to the upper bound 300.
        assertEquals(328, SplashScreenActivity.clampScaled(0.5f, 616, 20, 1000));
        assertEquals(0, SplashScreenActivity.clampScaled(0.5f, 616, -400, 1000));
        assertEquals(300, SplashScreenActivity.clampScaled(0.5f, 616, 20, 300));
    }

    @Test
    public void captureImageLayoutCentresTheScaledDrawable() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // An ImageView with no drawable yields null.
        assertNull(SplashScreenActivity.captureImageLayout(view));

        // A 560×1000 bitmap scaled 1.5 becomes 840×1500 in a 1080×1920 view. It is centred at
        // (1080 − 840)/2 = 120 and (1920 − 1500)/2 = 210. The expected array is left, top, scaled
        // width, scaled height, drawable width, drawable height, scale x, scale y, view width and
        // view height.
        Bitmap bitmap = Bitmap.createBitmap(560, 1000, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
        view.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        matrix.setScale(1.5f, 1.5f);
        view.setImageMatrix(matrix);
        // Gives the view its size; without layout its width and height are 0 and nothing can be
        // centred.
        view.layout(0, 0, 1080, 1920);

        Object[] p = SplashScreenActivity.captureImageLayout(view);
        assertArrayEquals(new Object[] {120, 210, 840, 1500, 560, 1000, 1.5f, 1.5f, 1080, 1920}, p);
    }

    @Test
    public void scheduleLaunchCountsTheTimeAlreadySpent() throws InterruptedException {
        // The splash measures its start with the wall clock, which Robolectric leaves running.
        long before = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        long after = System.currentTimeMillis();
        Thread.sleep(1200);
        long scheduled = System.currentTimeMillis();
        SplashScreenActivity.scheduleLaunch(20000, 20000);
        long earliest = 20000 - (System.currentTimeMillis() - before);
        long latest = 20000 - (scheduled - after);

        // Idling to one millisecond short of the earliest possible launch must start nothing;
        // idling on to just past latest must start the next activity.
        ShadowLooper.idleMainLooper(earliest - 1, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(latest - earliest + 1, TimeUnit.MILLISECONDS);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }
}
