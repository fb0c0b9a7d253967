/*
 * Moves the view's y coordinate linearly from fromY to toY over 200 ms, setting it directly on
 * each frame.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view vertically from fromY to toY, and leaves it there.
 */
public class PosAnimation extends Animation {
    private View view;
    private float fromY;
    private float toY;

    public PosAnimation(View view, float fromY, float toY) {
        this.view = view;
        this.fromY = fromY;
        this.toY = toY;
        setDuration(200);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The y value is set on the view itself rather than on the Transformation, which is why
        // the final position stays after the animation ends.
        view.setY(fromY + (toY - fromY) * interpolatedTime);
    }
}
