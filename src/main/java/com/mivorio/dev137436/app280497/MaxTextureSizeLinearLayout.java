/*
 * A LinearLayout that records the largest bitmap size a hardware-accelerated canvas accepts into
 * TextureSizeLimits, on its first draw. It then turns drawing off again, so later frames skip
 * onDraw.
 */
package com.mivorio.dev137436.app280497;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs); 
		// Without this, the ViewGroup default of not drawing would mean onDraw never runs and the
		// limits are never read.
		setWillNotDraw(false);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Software canvases are skipped, leaving TextureSizeLimits unchanged.
			if(canvas.isHardwareAccelerated()) {
				TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Turning drawing off stops the probe from repeating on every frame.
		setWillNotDraw(true);
	}

}
