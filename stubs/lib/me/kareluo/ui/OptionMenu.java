package me.kareluo.ui;

/**
 * Stand-in (stubs/) for the PopupMenuView library's OptionMenu, which no registry serves: one
 * coloured option of a popup list.
 */
public class OptionMenu {
    private String title;
    private int color;
    private boolean checked;
    private boolean checkable;

    public OptionMenu(String title, int color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public boolean isChecked() {
        return checkable && checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }
}
