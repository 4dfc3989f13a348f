package com.samsung.knox.bnr.util.animation;

import android.view.animation.PathInterpolator;

/**
 * Sine ease in and out, both handles 33 % of the duration long.
 */
public class SineInOut33 extends PathInterpolator {

    public SineInOut33() {
        super(0.33f, 0f, 0.67f, 1f);
    }
}
