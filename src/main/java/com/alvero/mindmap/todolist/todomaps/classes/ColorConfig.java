/*
 * Reads colours and names from two separate resource arrays, so an index is only valid for both
 * when the arrays have the same length. Callers pass an index and get the colour, its name or a
 * lighter tint.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.alvero.mindmap.todolist.todomaps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The palette of map and node colours, read from arrays.xml. A colour index is a position in it.
 */
public class ColorConfig {
    private List<Integer> colors;
    private List<String> colorNames;

    public ColorConfig(Context context) {
        colorNames = Arrays.asList(context.getResources().getStringArray(R.array.color_names));
        colors = new ArrayList<Integer>();
        TypedArray array = context.getResources().obtainTypedArray(R.array.colors);
        for (int i = 0; i < array.length(); i++) {
            // An entry that is not a colour becomes black.
            colors.add(array.getColor(i, Color.BLACK));
        }
        array.recycle();
    }

    public List<Integer> getAllColor() {
        return colors;
    }

    public List<String> getAllColorName() {
        return colorNames;
    }

    public int getColorByIndex(int index) {
        // An index outside the palette throws IndexOutOfBoundsException.
        return colors.get(index);
    }

    public String getColorNameByIndex(int index) {
        return colorNames.get(index);
    }

    /**
     * The same colour mixed half way to white.
     */
    public int getLightColorByIndex(int index) {
        int color = colors.get(index);
        // Each channel is averaged with 255 using integer division; for example, red 100 becomes
        // (100 + 255) / 2 = 177.
        return Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
    }
}
