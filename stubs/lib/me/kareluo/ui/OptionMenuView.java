/*
 * Each call to setOptionMenus rebuilds every row, and titles and ticks are read only then, so
 * later changes to an OptionMenu show only after another call. The listener's return value is
 * ignored here.
 */
package me.kareluo.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in (stubs/) for the PopupMenuView library's OptionMenuView, which no registry serves: a
 * row or column of options, each in its own colour, the checked one marked with a tick.
 */
public class OptionMenuView extends LinearLayout {

    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }

    public OptionMenuView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
    }

    public void setOptionMenus(final List<OptionMenu> menus, final OnOptionMenuClickListener listener) {
        removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menus.size(); i++) {
            final int position = i;
            final OptionMenu menu = menus.get(i);
            TextView item = new TextView(getContext());
            item.setText((menu.isChecked() ? "\u2713 " : "") + menu.getTitle());
            item.setTextColor(menu.getColor());
            item.setTextSize(16);
            item.setPadding(padding, padding / 2, padding, padding / 2);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionMenuClick(position, menu);
                    }
                }
            });
            addView(item);
        }
    }
}
