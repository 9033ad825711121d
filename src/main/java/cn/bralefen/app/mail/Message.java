package cn.bralefen.app.mail;

/**
 * A message of a folder, known by its UID there.
 */
public class Message {
    protected String mUid;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }
}
