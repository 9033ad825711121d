package cn.bralefen.app.mail;

/**
 * A folder of a mail store, known by its name.
 */
public class Folder {
    private final String mName;

    public Folder(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
