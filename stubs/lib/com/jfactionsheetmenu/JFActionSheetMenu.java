/*
 * Rows are built only when showMenu runs, but the listener field is read at click time, so a
 * listener set afterwards still gets clicks. A tapped row dismisses the dialog and then reports
 * its position. Back or an outside touch, when allowed, cancels instead and calls onCanceClick
 * with a null view. Only with setUseCustonStyle(true) are the item background and text colour
 * applied.
 */
package com.jfactionsheetmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/) for the JFActionSheetMenu library, which no registry serves: a dialog at the
 * bottom of the screen with one row an item. It has no title or cancel row of its own, so the
 * style number and the title and cancel backgrounds change nothing.
 */
public class JFActionSheetMenu extends Dialog {

    public interface OnActionSheetItemClickListener {
        void onItemClick(View v, int position);

        void onCanceClick(View v);
    }

    private List<String> items = new ArrayList<String>();
    private boolean useCustomStyle;
    private int itemBg;
    private int itemsTextColor = Color.rgb(27, 173, 248);
    private OnActionSheetItemClickListener listener;

    public JFActionSheetMenu(Context context, int style) {
        super(context);
    }

    public void setUseCustonStyle(boolean useCustomStyle) {
        this.useCustomStyle = useCustomStyle;
    }

    public void setTitleBg(int resId) {
    }

    public void setItemBg(int resId) {
        itemBg = resId;
    }

    public void setCancelBg(int resId) {
    }

    public void setItemsTextClolor(int color) {
        itemsTextColor = color;
    }

    public void addItems(String... titles) {
        items.addAll(Arrays.asList(titles));
    }

    public void setItemClickListener(OnActionSheetItemClickListener listener) {
        this.listener = listener;
    }

    public void setCancelableOnTouchMenuOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void showMenu() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        float density = getContext().getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(items.get(i));
            item.setTextSize(17);
            item.setGravity(Gravity.CENTER);
            item.setMinHeight((int) (48 * density));
            item.setTextColor(useCustomStyle ? itemsTextColor : Color.rgb(27, 173, 248));
            if (useCustomStyle) {
                item.setBackgroundResource(itemBg);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
            list.addView(item);
        }
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCanceClick(null);
                }
            }
        });
        setContentView(list);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        show();
    }
}
