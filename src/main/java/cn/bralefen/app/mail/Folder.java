/*
 * Abstract base for a named folder of a mail store. Callers open it, list its messages by UID,
 * fetch the chosen items into those messages, change flags or expunge, and then close it.
 */
package cn.bralefen.app.mail;

import cn.bralefen.app.controller.MessageRetrievalListener;

import java.util.List;

/**
 * A folder of a mail store, known by its name.
 */
public abstract class Folder {
    private final String mName;

    protected Folder(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract void open() throws MessagingException;

    public abstract void close();

    /** All the folder's messages, with their UIDs only. */
    public abstract List<Message> getMessages() throws MessagingException;

    /** Fills the messages with the items of the profile, telling the listener of each. */
    public abstract void fetch(List<Message> messages, FetchProfile profile, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * Sets or clears one flag on every given message; setting DELETED and then calling expunge
     * removes those messages.
     */
    public abstract void setFlag(List<Message> messages, Flag flag, boolean value) throws MessagingException;

    /** Removes the messages flagged DELETED. */
    public abstract void expunge() throws MessagingException;
}
