package com.mivorio.dev137436.app280497;

import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    @Test
    public void radioIndicatorsTakeTheirTintFromTheirState() {
        View controls = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.radio_controls, null);
        TintableImageView shuffle = (TintableImageView) controls.findViewById(R.id.indicator_shuffle);
        assertEquals(0xFFFFFFFF, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        shuffle.setPressed(true);
        assertEquals(0xFFFF9800, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
    }
}
