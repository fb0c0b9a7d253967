/*
 * The view scales to 85% over 100 ms on touch down and back to full size on up or cancel. It then
 * hands every event on to ImageView, so click handling is unchanged.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A clickable icon that shrinks a little while it is pressed.
 */
public class AnimationButton extends ImageView {

    public AnimationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, ImageView would not consume ACTION_DOWN, so the up event that restores the
        // size would never arrive.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            animate().scaleX(0.85f).scaleY(0.85f).setDuration(100);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            animate().scaleX(1f).scaleY(1f).setDuration(100);
        }
        return super.onTouchEvent(event);
    }
}
