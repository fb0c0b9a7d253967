package com.mikhaellopez.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in (stubs/) for the app's own CircularProgressBar2, which is not in its sources: it hands
 * the ring to the served CircularProgressBar, which is final and so is wrapped rather than extended.
 */
public class CircularProgressBar2 extends FrameLayout {
    private CircularProgressBar bar;

    public CircularProgressBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new CircularProgressBar(context, null);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Progress from 0 to 100.
     */
    public void setProgress(float progress) {
        bar.setProgress(progress);
    }

    public void setColor(int color) {
        bar.setProgressBarColor(color);
    }

    /**
     * The colour of the ring's unfilled part.
     */
    @Override
    public void setBackgroundColor(int color) {
        bar.setBackgroundProgressBarColor(color);
    }
}
