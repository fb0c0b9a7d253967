/*
 * Tints the icon with a colour filter, and at 30% opacity marks the view as disabled, going back
 * to full opacity when it is enabled again.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon button; a disabled one is drawn faded.
 */
public class ImageButton extends ImageView {

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconColor(int color) {
        setColorFilter(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.3f);
    }
}
