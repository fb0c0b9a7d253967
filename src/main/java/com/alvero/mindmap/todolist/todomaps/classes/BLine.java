package com.alvero.mindmap.todolist.todomaps.classes;

import android.graphics.Point;

/**
 * A connector from a parent node to a child node.
 */
public class BLine {
    private Point startPoint;
    private Point endPoint;

    public BLine(Point start, Point end) {
        startPoint = start;
        endPoint = end;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }
}
