/*
 * Subclasses supply section and item counts and the views. Every method the ListView calls is
 * final here and is derived from those counts. Each position lookup walks the sections from the
 * first one, so its cost grows with the number of sections.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows sections in one ListView: each section is a header row followed by its items. List
 * positions are mapped to (section, position in section); the header's position in section is -1.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int count = 0;
        // Each section adds one header row plus its items, so sections of 2 and 3 items give 7
        // rows.
        for (int i = 0; i < getSectionCount(); i++) {
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    /**
     * With section sizes 2 and 3, positions 0 to 2 fall in section 0 and positions 3 to 6 in
     * section 1. A position past the end returns -1.
     */
    public final int getSectionForPosition(int position) {
        for (int i = 0; i < getSectionCount(); i++) {
            position -= getCountForSection(i) + 1;
            if (position < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Subtracting the rows of earlier sections leaves the offset within this section, where 0 is
     * the header, and subtracting 1 makes the first item 0. For example, with sizes 2 and 3,
     * position 4 is in section 1: 4 − 3 = 1, and the result is 0.
     */
    public final int getPositionInSectionForPosition(int position) {
        int section = getSectionForPosition(position);
        for (int i = 0; i < section; i++) {
            position -= getCountForSection(i) + 1;
        }
        return position - 1;
    }

    public final boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) == -1;
    }

    @Override
    public final Object getItem(int position) {
        if (isSectionHeader(position)) {
            // Header rows have no item, so callers must check for null.
            return null;
        }
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final long getItemId(int position) {
        if (isSectionHeader(position)) {
            return -1;
        }
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final int getViewTypeCount() {
        // Type 0 is a header and type 1 is an item, so a recycled convertView is always of the
        // same kind as its row.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }
}
