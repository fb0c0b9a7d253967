/*
 * Builds its two children in code: a 16 dp icon 6 dp from the left edge, and a single-line label 3
 * dp to the icon's right, both centred vertically. Because the label is placed relative to the
 * icon's id, the icon gets a generated id before either view is added. setButtonText sets the
 * label's text, size and colour in one call.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

/**
 * A button of an icon at the left and a one-line title after it.
 */
public class ImageTextButton extends RelativeLayout {
    private ImageView icon;
    private TextView text;

    public ImageTextButton(Context context) {
        super(context);
        icon = new ImageView(context);
        // RIGHT_OF needs a real view id, and without one the label could not be placed after the
        // icon.
        icon.setId(View.generateViewId());
        int size = PixelUtil.dip2px(context, 16);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.leftMargin = PixelUtil.dip2px(context, 6);
        iconParams.addRule(CENTER_VERTICAL);
        addView(icon, iconParams);

        text = new TextView(context);
        text.setSingleLine(true);
        // Removes the font's extra top and bottom padding, so the text centres against the icon.
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = PixelUtil.dip2px(context, 3);
        textParams.addRule(RIGHT_OF, icon.getId());
        textParams.addRule(CENTER_VERTICAL);
        addView(text, textParams);
    }

    public void setButtonText(String title, int textSizePx, int color) {
        text.setText(title);
        // The size is read in pixels, not sp, so callers pass values they have already converted.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        text.setTextColor(color);
    }

    public void setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    public void setIconColor(int color) {
        icon.setColorFilter(color);
    }
}
