package com.samsung.knox.bnr.util.animation;

import android.view.animation.PathInterpolator;

/**
 * Sine ease out: starts at linear speed, with an 80 % ease-out handle.
 */
public class SineOut80 extends PathInterpolator {

    public SineOut80() {
        super(0.17f, 0.17f, 0.2f, 1f);
    }
}
