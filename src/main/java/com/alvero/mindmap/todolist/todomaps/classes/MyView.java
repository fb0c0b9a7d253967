/*
 * Transparent overlay that draws connector curves between points and turns drags and pinches into
 * a pan offset and a zoom factor for a listener. Lasting lines are kept in a list guarded by its
 * own lock, while a single temporary line is drawn in red until clearTempLine. Each line is drawn
 * as two quadratic curves meeting at its midpoint. Each touch event turns into a proposed shift,
 * and the listener returns the shift that is kept.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

import java.util.ArrayList;
import java.util.List;

public class MyView extends View {
    private Paint paint;
    private BLine tmpLine;
    private boolean drawTmpLine;
    private List<BLine> lines;
    private Context context;
    /**
     * Current pan offset; changed only from the point the listener returns, so without a listener
     * it stays 0.
     */
    public float shiftX = 0;
    public float shiftY = 0;
    /**
     * Last position of the tracked pointer in view coordinates; -1 until the first touch.
     */
    public float lastX = -1;
    public float lastY = -1;

    /**
     * onShiftChange receives the proposed total shift and returns the shift to adopt, as an
     * integer Point, so fractions are dropped; onScaleChange receives the clamped zoom factor.
     */
    public interface OnShiftChangeListener {
        Point onShiftChange(float shiftx, float shifty);
        void onScaleChange(float s);
    }

    private OnShiftChangeListener shiftChangeListener;


    private ScaleGestureDetector mScaleDetector;

    public void setShiftChangeListener(final OnShiftChangeListener listener) {
        shiftChangeListener = listener;
    }

    public MyView(Context context){
        super(context);
        this.context = context;
        // Fully transparent background, so whatever lies beneath the view stays visible around the
        // curves.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        lines = new ArrayList<BLine>();
        drawTmpLine = false;
        paint = new Paint();
        paint.setAntiAlias(true);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Requests no redraw itself; the removed lines stay on screen until the next draw.
     */
    public void clearLines() {
        synchronized (lines){
            lines.clear();
        }
    }

    /**
     * Only one temporary line exists, and each call replaces the previous one.
     */
    public void drawTempLine(Point start, Point end) {
        tmpLine = new BLine(start, end);
        drawTmpLine = true;
        invalidate();

    }

    public void clearTempLine(){
        drawTmpLine = false;
        invalidate();

    }

    public void drawLine(Point start, Point end) {
        BLine l = new BLine(start, end);
        synchronized (lines){
            lines.add(l);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Point tL1start = new Point(0, 0);
        Point tL1end = new Point(0, 0);
        Point tp1 = new Point(0, 0);
        Point tp2 = new Point(0, 0);
        Point tp3 = new Point(0, 0);

        paint.setStrokeWidth(PixelUtil.dip2px(context, 1));

        if ((this.tmpLine != null)&&(this.drawTmpLine)){
            tL1start = this.tmpLine.getStartPoint();
            tL1end = this.tmpLine.getEndPoint();
        }

        // If 10dp converts to 20px, a line from (0,0) to (200,80) has midpoint (100,40) and
        // control points (20,0) and (180,80), so the curve leaves the start and reaches the end
        // running horizontally.
        if ((this.tmpLine != null)&&(this.drawTmpLine)) {
            tp2 = new Point((tL1start.x + tL1end.x) / 2, (tL1start.y + tL1end.y) / 2);
            tp1 = new Point(tL1start.x + PixelUtil.dip2px(context, 10), tL1start.y);
            tp3 = new Point(tL1end.x - PixelUtil.dip2px(context, 10), tL1end.y);

            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);

            Path path = new Path();
            path.moveTo(tL1start.x, tL1start.y);
            path.quadTo(tp1.x, tp1.y, tp2.x, tp2.y);
            path.quadTo(tp3.x, tp3.y, tL1end.x, tL1end.y);
            canvas.drawPath(path, paint);
        }

        // Shares the lock with drawLine and clearLines, so the list is not changed while it is
        // being walked.
        synchronized (lines) {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);

            for (BLine l : lines) {
                Point L1start = l.getStartPoint();
                Point L1end = l.getEndPoint();
                Point p2 = new Point((L1start.x + L1end.x) / 2, (L1start.y + L1end.y) / 2);
                Point p1 = new Point(L1start.x + PixelUtil.dip2px(context, 10), L1start.y);
                Point p3 = new Point(L1end.x - PixelUtil.dip2px(context, 10), L1end.y);

                Path path = new Path();
                path.moveTo(L1start.x, L1start.y);
                path.quadTo(p1.x, p1.y, p2.x, p2.y);
                path.quadTo(p3.x, p3.y, L1end.x, L1end.y);

                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Scales multiply together and are clamped to 0.5 to 2.0; for example 1.8 times 1.25 gives
     * 2.25, which is stored as 2.0.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.0f));

            if (shiftChangeListener != null) shiftChangeListener.onScaleChange(mScaleFactor);

            return true;
        }
    }

    /**
     * -1 means no pointer is being tracked.
     */
    private int mActivePointerId = -1;
    private float mScaleFactor = 1.f;
    private long time = 0;

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The scale detector sees every event first, so pinches are followed even while this
        // method handles drags.
        mScaleDetector.onTouchEvent(ev);

        float posX = -1;
        float posY = -1;

        // The proposal starts from the current shift, so events other than a large enough move
        // report the shift unchanged.
        posX = this.shiftX;
        posY = this.shiftY;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                time = System.currentTimeMillis();
                final float x = ev.getX();
                final float y = ev.getY();

                this.lastX = x;
                this.lastY = y;

                mActivePointerId = ev.getPointerId(0);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Moves of at most 1px on both axes are ignored and lastX and lastY are kept,
                    // so small steps add up until the gap passes 1px; from (100,100) to
                    // (101.5,100), posX grows by 1.5.
                    if ((Math.abs(x - this.lastX) > 1 )||
                            (Math.abs(y - this.lastY) > 1)){
                        posX = posX + (x - this.lastX);
                        posY = posY + (y - this.lastY);
                        this.lastX = x;
                        this.lastY = y;
                        invalidate();
                    }

                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the lifted pointer is packed into the action bits and is shifted
                // out here.
                final int pointerIndex = (ev.getAction() &
                        MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                // When the tracked finger lifts, the other of the first two pointers is chosen
                // (index 1 if index 0 lifted, else 0), and lastX and lastY are reset to it so the
                // next move does not jump.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.lastX = ev.getX(newPointerIndex);
                    this.lastY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // The listener is called for every event, even a down, and its returned point becomes the
        // new shift.
        if (shiftChangeListener != null){
            Point p = shiftChangeListener.onShiftChange(posX, posY);
            this.shiftX = p.x;
            this.shiftY = p.y;
        }

        // Every event is consumed, so the view receives the rest of each gesture.
        return true;
    }

}
