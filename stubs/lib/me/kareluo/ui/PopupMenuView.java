/*
 * show rebuilds the rows from the current list, so setMenuItems takes effect at the next show.
 * With no listener, any click closes the popup. For sites 1 the y offset is minus the sum of the
 * anchor's height and the menu's measured height, which moves the popup from below the anchor to
 * end at the anchor's top.
 */
package me.kareluo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/) for the PopupMenuView library, which no registry serves: a popup window of
 * options next to an anchor view. Sites 1 puts it above the anchor, anything else below. It closes
 * when the click listener returns true.
 */
public class PopupMenuView extends PopupWindow {
    private OptionMenuView menuView;
    private List<OptionMenu> menus = new ArrayList<OptionMenu>();
    private OptionMenuView.OnOptionMenuClickListener listener;
    private int sites;

    public PopupMenuView(Context context) {
        super(context);
        menuView = new OptionMenuView(context);
        setContentView(menuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOrientation(int orientation) {
        menuView.setOrientation(orientation);
    }

    public void setSites(int sites) {
        this.sites = sites;
    }

    public void setMenuItems(List<OptionMenu> items) {
        menus = items;
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        menuView.setOptionMenus(menus, new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                boolean close = listener == null || listener.onOptionMenuClick(position, menu);
                if (close) {
                    dismiss();
                }
                return close;
            }
        });
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int yOff = sites == 1 ? -(anchor.getHeight() + menuView.getMeasuredHeight()) : 0;
        showAsDropDown(anchor, 0, yOff);
    }
}
