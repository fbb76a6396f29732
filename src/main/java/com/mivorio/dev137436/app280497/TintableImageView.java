/*
 * An ImageView that keeps a ColorStateList and a PorterDuff mode and applies the colour matching
 * its current drawable state as a colour filter. The tint comes from the TintableImageView tint
 * attribute at construction, or from setTint. drawableStateChanged reapplies it when the list is
 * stateful, so state changes such as pressed or selected change the colour. setTintedImage sets an
 * image resource and a SRC_IN tint together.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A TintableImageView extends the default Android ImageView, such that it can
 * easily be tinted using a ColorStateList.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colour, so the shape is recoloured in
     * place.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context) {
        super(context);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The single-argument constructor skips attribute loading, so a view created in code stays
        // untinted until setTint is called.
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // 0 is the fallback colour when no state in the list matches the current drawable
            // state.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(final Context context, final AttributeSet attributeSet, final int defStyle) {
        // Any Resources.NotFoundException raised while resolving the tint is swallowed, leaving
        // the view untinted.
        try {
            if (context != null) {
                final TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet,
                    StyleableResources.Styleable.TintableImageView, defStyle, 0);
                // A resource reference is resolved through AppCompatResources; an inline colour
                // has no resource id (0), so it is read directly from the attribute.
                final int tintListRes = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintListRes != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintListRes);
                } else {
                    tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                typedArray.recycle();
                applyTint();
            }
        } catch (final Resources.NotFoundException ignore) {
        }
    }

    public static void setTintedImage(final TintableImageView target, final int drawableId, final ColorStateList colorList) {
        if (target == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }
        // A zero id clears the image instead of loading a resource.
        if (drawableId != 0) {
            target.setImageResource(drawableId);
        } else {
            target.setImageDrawable(null);
        }
        target.setTint(colorList, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike applyTint, this stores the mode as well and invalidates so the new colour is drawn at
     * once.
     */
    public final void setTint(final ColorStateList tintList, final PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // A null list removes any colour filter rather than leaving the previous tint in place.
        if (tintList != null) {
            final int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one colour for every state, so it needs no reapply.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
