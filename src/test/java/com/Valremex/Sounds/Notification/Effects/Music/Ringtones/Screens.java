/*
 * Prints the non-empty texts of every shown TextView in an activity's window and saves a PNG of
 * that window under target/screens, named after the activity's simple class name. show first lays
 * out the window at 1080×1920 if it has no size yet, then collects the texts depth-first, then
 * draws the picture.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a screen's visible texts, printed, and its picture, saved under target/screens/. */
final class Screens {

    private Screens() {
    }

    static List<String> show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A decor view that was never laid out has width 0, and Bitmap.createBitmap rejects a zero
        // size. A fixed 1080×1920 layout gives every such picture the same size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen " + name + ": " + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // A later call for the same activity class overwrites its earlier picture.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts;
    }

    /**
     * Walks children depth-first in child order, so the texts come out in layout order. A view
     * that is not shown, hidden itself or through an ancestor, is skipped together with its whole
     * subtree. Buttons are TextViews, so their labels are collected too.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
