/*
 * An ImageView that reads a colour state list from its styled attributes and applies it as a
 * colour filter matched to the current drawable state. The filter is reapplied whenever the
 * drawable state changes, but only if the list is stateful. setTintList can replace the list and
 * mode at runtime or, with null, clear the filter.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint != null) {
            // Falls back to 0, a fully transparent colour, when no state in the list matches.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            // A Resources.NotFoundException leaves the tint unset after the array is recycled.
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            try {
                // The tint is tried first as a resource id so selector resources load through
                // AppCompatResources. A plain colour value falls back to getColorStateList.
                int tintResId = array.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                // A tintResId of 0 means the attribute was not given as a resource reference.
                if (tintResId != 0) {
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
                }
                else {
                    tint = array.getColorStateList(R.styleable.TintableImageView_tintColors);
                }
                array.recycle();
                applyTint();
            }
            catch (Resources.NotFoundException e) {
                array.recycle();
            }
        }
    }

    /**
     * A null tint clears the filter. A non-null tint is applied at once for the current state, and
     * invalidate() forces a redraw.
     */
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list returns one colour for every state, so reapplying it would change
        // nothing.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
