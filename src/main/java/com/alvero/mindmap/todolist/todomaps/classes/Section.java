package com.alvero.mindmap.todolist.todomaps.classes;

/**
 * One colour group of the map list; sectionColor is an index into ColorConfig.
 */
public class Section {
    private String sectionName;
    private int sectionColor;

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public int getSectionColor() {
        return sectionColor;
    }

    public void setSectionColor(int sectionColor) {
        this.sectionColor = sectionColor;
    }
}
