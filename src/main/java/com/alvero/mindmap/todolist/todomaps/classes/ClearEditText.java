/*
 * Puts a clear icon in the right compound-drawable slot, scaled to 20 dp high. A finger lifted
 * anywhere over the icon's strip empties the field and consumes the event.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.alvero.mindmap.todolist.todomaps.R;
import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

/**
 * An EditText with a clear icon at its right end; touching the icon empties the text.
 */
public class ClearEditText extends EditText {
    private Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = context.getResources().getDrawable(R.drawable.btn_clear);
        int height = PixelUtil.dip2px(context, 20);
        // Keeps the icon's aspect ratio, with width = 20 dp × intrinsic width / intrinsic height;
        // for example, a 48×24 icon at 40 px high becomes 80×40.
        clearIcon.setBounds(0, 0, height * clearIcon.getIntrinsicWidth() / clearIcon.getIntrinsicHeight(), height);
        setCompoundDrawables(null, null, clearIcon, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area runs from the icon's left edge to the view's right edge at full height.
        // Only the lift is checked, so a touch that starts elsewhere and ends here still clears
        // the text.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
