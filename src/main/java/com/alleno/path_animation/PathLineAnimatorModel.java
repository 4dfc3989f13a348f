package com.alleno.path_animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * State of one animated path: its measured geometry, the drawn share and its animation and line
 * settings.
 */
public class PathLineAnimatorModel {

    public int position;
    public Path path;
    public float length;
    public boolean isInitialized;

    // Drawn share of the path, 0 to 1.
    public float percent;
    public ValueAnimator animator;

    public TimeInterpolator interpolator;
    public long duration;
    public long delay;
    public int direction;
    public int startPoint;
    public int repeatMode;
    public int repeatCount;

    public int lineWidth;
    public int lineColor;
    public Paint.Cap lineCap;
}
