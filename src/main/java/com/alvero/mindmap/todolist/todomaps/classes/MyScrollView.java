/*
 * RelativeLayout whose four constructors only pass their arguments to the platform ones. Its own
 * layout pass positions no children. setScaleFactor stores a factor and requests a redraw, and
 * onDraw draws the default content and then writes a debug log line.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class MyScrollView extends RelativeLayout {

    private float scaleFactor = 1.f;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The constructor taking defStyleRes exists on the platform only from API 21, hence the
     * TargetApi annotation.
     */
    @TargetApi(21)
    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child views are intentionally not laid out
    }

    public void setScaleFactor(float sf) {
        scaleFactor = sf;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.e("debug", "scrollvew ondraw");
    }

}
