/*
 * A full-screen splash screen. It shows an image loaded from the app assets together with the app
 * icon, and sizes and positions a progress circle and the icon relative to where the scaled image
 * lands inside its view. After a random delay it launches an activity whose class is found by name
 * under the package. A static instance reference lets scheduleLaunch replace the pending launch
 * from elsewhere, and the time already spent on screen counts toward the new delay. Lifecycle
 * events are forwarded to ActivityTracker, and when the launch runs while the activity is still
 * the instance, it goes through ActivityTracker.proceed before the activity finishes.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    private final String tag = SplashScreenActivity.class.getSimpleName();
    /**
     * Once this is true, onCreate does not post its own default-delay launch.
     */
    private boolean delayScheduled = false;
    /**
     * scheduleLaunch subtracts the elapsed time since this mark from its random delay.
     */
    private long startTime;
    private Handler handler;

    // Colors
    final String splashColor = "#3976F6";

    // Layout-sizes
    final int splashWidth = 280;
    /**
     * These sizes are in the splash image's own pixels. They are multiplied by the image's
     * on-screen scale to place and size the loader and the icon.
     */
    final int iconWidth = 280;

    final int splashHeight = 616;
    final int splashMaxHeight = 1200;
    final int splashLayoutSize = 616;

    final int iconHeight = 480;

    // Resource names
    final String splashImageName = "1623850060774.png";

    // Delays
    final long minDelay = 2000;
    /**
     * The launch delay is picked between these bounds, in milliseconds, with both ends included.
     */
    final long maxDelay = 5000;
    /**
     * Appended to the package name and resolved with Class.forName; if lookup or start throws, the
     * exception is swallowed and nothing is launched.
     */
    final String dashboardClassName = "Dashboard_000";

    private Runnable launchRunnable = new Runnable()
    {
        @Override
        public void run() {
            // A null instance means onStop or a previous launch already cleared it. In that case
            // the target starts directly, without the tracker step or finish().
            if (instance == null) {
                try {
                    Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    SplashScreenActivity.this.startActivity(intent);
                } catch (Exception e) {

                }
            } else {
                // Clearing the instance first makes later scheduleLaunch calls no-ops once the
                // launch is under way.
                instance = null;
                ActivityTracker.proceed(SplashScreenActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            SplashScreenActivity.this.startActivity(intent);
                        } catch (Exception e) {

                        }
                        // finish() is posted to this activity's handler, so it runs on the main
                        // looper after the start request.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Set in onCreate and cleared by onStop, onDestroy and the launch runnable.
     */
    private static SplashScreenActivity instance = null;

    /**
     * Scales base, adds offset, then clamps the result to the range 0 to max. Example: scale 0.5,
     * base 616, offset 20, max 1080 gives 308 + 20 = 328; an offset of -400 would clamp to 0.
     */
    public static int clampScaled(float scale, int base, int offset, int max) {
        int scaled = Math.round(base * scale);
        scaled += offset;
        if (scaled < 0) {
            scaled = 0;
        }
        if (scaled > max) {
            scaled = max;
        }
        return scaled;
    }

    /**
     * Any pending launch is removed first, so only one remains. Example: a random 3000 ms with
     * 1200 ms already elapsed gives a delay of 1800 ms; if more than 3000 ms has elapsed, the
     * delay becomes 0 and the launch runs at once.
     */
    public static void scheduleLaunch(long min, long max) {
        if (instance != null) {
            long delay = Math.max(0, randomDelay(min, max) - (System.currentTimeMillis() - instance.startTime));
            instance.handler.removeCallbacks(instance.launchRunnable);
            instance.handler.postDelayed(instance.launchRunnable, delay);
            instance.delayScheduled = true;
        }
    }

    /**
     * Returns null when there is no view or no drawable. Example: a 1000x2000 drawable at scale
     * 0.54 becomes 540x1080, and in a 1080x1920 view it gives x = 270 and y = 420.
     */
    public static Object[] captureImageLayout(ImageView img) {
// The object array holds the [x, y, width, height, drawable-width, drawable-height, scale-x, scale-y, container-width, container-height]

        if (img == null || img.getDrawable() == null) {
            return null;
        }

        Object[] p = new Object[10];

        float[] imageMatrixValues = new float[9];
        img.getImageMatrix().getValues(imageMatrixValues);

        float xScale = imageMatrixValues[Matrix.MSCALE_X],
                yScale = imageMatrixValues[Matrix.MSCALE_Y];
        p[6] = xScale;
        p[7] = yScale;

        Drawable drw = img.getDrawable();
        int dw = drw.getIntrinsicWidth();
        int dh = drw.getIntrinsicHeight();
        p[4] = dw;
        p[5] = dh;

        int w = Math.round(dw * xScale);
        int h = Math.round(dh * yScale);
        p[2] = w;
        p[3] = h;

        int cw = img.getWidth();
        int ch = img.getHeight();
        // The offsets assume the scaled image sits centred in the view; integer division rounds
        // toward zero.
        int x = (cw - w)/2;
        int y = (ch - h)/2;
        p[0] = x;
        p[1] = y;

        p[8] = cw;
        p[9] = ch;
        return p;
    }

    /**
     * Returns max when the bounds are equal or max is 0. Otherwise nextInt(max - min + 1) makes
     * the range inclusive: 2000 and 5000 give nextInt(3001), which yields 2000 to 5000.
     */
    private static long randomDelay(long min, long max) {
        if (min == max) {
            return max;
        } else if (max == 0) {
            return max;
        } else {
            Random rnd = new Random();
            return (int) min + rnd.nextInt((int) (max - min + 1));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;
        handler = new Handler();
        ActivityTracker.onCreate(this);

        // Instructs the device to hide the nav-bar
        View decorView = getWindow().getDecorView();
        // Immersive mode hides both the navigation and status bars; the LAYOUT flags let content
        // draw beneath where those bars would be.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.splash);

        // Load the image into the image-view
        final ImageView splashView = findViewById(R.id.splash_view);
        final ImageView iconView = findViewById(R.id.splash_icon_holder);

        try
        {
            // A failure anywhere in this block skips the rest of it, so the asset image or the
            // icon may be left unset without any error shown.
            InputStream is=getAssets().open(splashImageName);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            splashView.setImageBitmap(bitmap);

            Drawable icon = getPackageManager().getApplicationIcon(getPackageName());
            iconView.setImageDrawable(icon);

        } catch(Exception e) {
        }

        final ProgressBar progressBar = findViewById(R.id.splash_loading_circle);
        // Posting defers this work until after layout, so the image matrix and view sizes it reads
        // are final.
        progressBar.post(new Runnable() {
            @Override
            public void run() {

                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(splashColor), PorterDuff.Mode.MULTIPLY);
                Object[] splashPoints = captureImageLayout(splashView);

                // The loader and the icon share the same x formula; their y values differ only in
                // the base height, splashMaxHeight here and iconHeight for the icon. The loader's
                // side is the image's x scale times splashWidth.
                int x = clampScaled((Float)splashPoints[6], splashLayoutSize, (Integer)splashPoints[0], (Integer)splashPoints[8]);
                int y = clampScaled((Float)splashPoints[7], splashMaxHeight, (Integer)splashPoints[1], (Integer)splashPoints[9]);
                int loaderSize = Math.round((Float)splashPoints[6] * splashWidth);

                progressBar.setX(x);
                progressBar.setY(y);
                ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
                lp.height = loaderSize;
                lp.width = loaderSize;
                progressBar.setLayoutParams(lp);

                // Position the icon

                int iconSize = Math.round((Float)splashPoints[6] * iconWidth);
                lp = iconView.getLayoutParams();
                lp.width = iconSize;
                lp.height = iconSize;
                iconView.setLayoutParams(lp);
                x = clampScaled((Float)splashPoints[6], splashLayoutSize, (Integer)splashPoints[0], (Integer)splashPoints[8]);
                y = clampScaled((Float)splashPoints[7], iconHeight, (Integer)splashPoints[1], (Integer)splashPoints[9]);

                iconView.setX(x);
                iconView.setY(y);
            }
        });

        // The start time is taken after setup, so scheduleLaunch measures elapsed time from this
        // point.
        startTime = System.currentTimeMillis();
        if (!delayScheduled) {
            delayScheduled = true;
            handler.postDelayed(launchRunnable, randomDelay(minDelay, maxDelay));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Removing the pending runnable keeps the launch from firing after the activity is
        // destroyed.
        handler.removeCallbacks(launchRunnable);
        ActivityTracker.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the instance here makes scheduleLaunch ignore calls made after the splash
        // leaves the screen. It also turns a still-pending launch into the direct-start path.
        instance = null;

        // Lets the device show the nav-bar again
        View decorView = getWindow().getDecorView();
        // Only the layout flags are kept, so the system bars reappear while the layout stays
        // stable.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


}
