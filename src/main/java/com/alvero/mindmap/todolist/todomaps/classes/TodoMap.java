/*
 * Plain holder for one map's summary, with getters and setters and no validation. The map list
 * reads it to show the title, colour, finished state and progress.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

/**
 * One row of the maps table as the map list shows it. createdate is in seconds and textColor is an
 * index into ColorConfig.
 */
public class TodoMap {
    /**
     * The key that MainActivity passes to MapEditor as the mapid extra and to DBManager's copy and
     * delete calls.
     */
    private int mapid;
    private String maptitle;
    private boolean finished;
    private long createdate;
    private int textColor;
    private float finishpercent;

    public int getMapid() {
        return mapid;
    }

    public void setMapid(int mapid) {
        this.mapid = mapid;
    }

    public String getMaptitle() {
        return maptitle;
    }

    public void setMaptitle(String maptitle) {
        this.maptitle = maptitle;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getFinishpercent() {
        return finishpercent;
    }

    public void setFinishpercent(float finishpercent) {
        this.finishpercent = finishpercent;
    }
}
