package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;

/**
 * The faded copy of a node that stays in its place while the node is dragged.
 */
public class ShadowNode extends Node {

    public ShadowNode(Context context, String title, int level, boolean checked) {
        super(context, title, level, checked);
        setAlpha(0.4f);
    }
}
