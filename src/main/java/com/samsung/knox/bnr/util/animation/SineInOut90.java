package com.samsung.knox.bnr.util.animation;

import android.view.animation.PathInterpolator;

/**
 * Sine ease in and out: a 33 % ease-in handle and a 90 % ease-out handle.
 */
public class SineInOut90 extends PathInterpolator {

    public SineInOut90() {
        super(0.33f, 0f, 0.1f, 1f);
    }
}
