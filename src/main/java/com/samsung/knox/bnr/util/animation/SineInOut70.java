package com.samsung.knox.bnr.util.animation;

import android.view.animation.PathInterpolator;

/**
 * Sine ease in and out: a 33 % ease-in handle and a 70 % ease-out handle.
 */
public class SineInOut70 extends PathInterpolator {

    public SineInOut70() {
        super(0.33f, 0f, 0.3f, 1f);
    }
}
