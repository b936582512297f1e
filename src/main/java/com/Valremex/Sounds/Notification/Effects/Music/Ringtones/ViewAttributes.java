package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Attribute sets of the app's custom views, declared in res/values/attrs.xml. Each array is
 * sorted by attribute id, as obtainStyledAttributes requires.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Index 0: animation duration in milliseconds. */
        public static final int[] SlidingPanel = { R.attr.panelDuration };

        /** Index 0: tint colour or colour-state list. */
        public static final int[] TintableImageView = { R.attr.tintColors };
    }
}
