package com.alleno.path_animation;

import android.graphics.Paint;

/**
 * Line style of each path, by path index.
 */
public interface PathListener {

    int getLineWidth(int position);

    int getLineColor(int position);

    Paint.Cap getLineCapStyle(int position);
}
