/*
 * Plain holder of one calendar's name, path and writable flag, filled through the setters and read
 * through the getters. Nothing checks the values, so the strings stay null and writable stays
 * false until set.
 */
package cn.bralefen.app.dav;

/**
 * A calendar collection of the CalDAV server: its display name, its URL and whether the user may
 * write to it.
 */
public class CalendarInfo {
    private String name;
    private String path;
    private boolean writable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
