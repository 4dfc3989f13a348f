package com.alleno.path_animation;

import android.animation.TimeInterpolator;

/**
 * Animation settings of each path, by path index. Durations and delays are in milliseconds;
 * direction 1 draws from startPoint forward, any other value backward; a repeat mode of 0 means
 * no repeat.
 */
public interface PathAnimatorListener {

    TimeInterpolator getInterpolator(int position);

    long getDuration(int position);

    long getDelay(int position);

    int getRepeatMode(int position);

    int getRepeatCount(int position);

    int getDirection(int position);

    int getStartPoint(int position);
}
