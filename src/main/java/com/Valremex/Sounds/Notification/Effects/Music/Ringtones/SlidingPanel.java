/*
 * A vertical or horizontal LinearLayout that, when inflated from XML, reads a duration from its
 * styled attributes and loads a fade animation. It also holds a listener that sets the view to
 * GONE when an animation ends. A nested saved state type writes a single int to a Parcel after the
 * superclass state.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * The constructor overwrites this with the styled attribute value, so 300 only stands until
     * then.
     */
    private int duration = 300;

    /**
     * Parcels one int after the base view state, so the read order in the Parcel constructor must
     * match the write order in writeToParcel.
     */
    static class SavedState extends BaseSavedState {

        int value;

        /**
         * Reads the superclass state before the int, mirroring writeToParcel; reversing the two
         * reads would misplace every field.
         */
        private SavedState(Parcel in) {
            super(in);
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        /**
         * The Parcelable framework looks up this static CREATOR field reflectively to rebuild
         * SavedState instances and arrays.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    private boolean hidden = false;
    private Animation animation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // GONE also removes the panel from layout, unlike INVISIBLE, so sibling views reflow
            // into its space.
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the duration attribute is absent.
        duration = styledAttributes.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // Recycle only after the value is read, since the TypedArray must not be used once
        // returned.
        styledAttributes.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

}
