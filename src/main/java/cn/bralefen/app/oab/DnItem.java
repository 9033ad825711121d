/*
 * Holds a display name for one tree level; subclasses add the ids that tie levels together.
 */
package cn.bralefen.app.oab;

/**
 * A level of the directory tree (the root, an organization or a unit), shown by its name.
 */
public class DnItem extends BaseDn {
    private final String name;

    public DnItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
