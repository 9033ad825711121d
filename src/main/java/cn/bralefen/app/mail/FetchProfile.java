package cn.bralefen.app.mail;

import java.util.ArrayList;

/**
 * A FetchProfile is a list of Items that should be downloaded in bulk for a
 * set of messages.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    /**
     * As an ArrayList, a profile keeps the insertion order and can hold the same Item more than
     * once.
     */
    private static final long serialVersionUID = -5520076119120964166L;

    /**
     * Each listed item is fetched together for all messages in the set.
     */
    public enum Item {
        /**
         * Indicates that flags for the messages should be retrieved
         */
        FLAGS,
        /**
         * Indicates that envelope (From, To, Cc, Subject, Date etc) for the
         * messages should be retrieved
         */
        ENVELOPE,
        /**
         * Indicates that the body structure for the messages should be
         * retrieved.
         */
        STRUCTURE,

        BODY_SANE,
        /**
         * Indicates that the complete message should be retrieved
         */
        BODY,

        /**
         * Indicates that the message id should be retrieved
         */
        MID,
    }
}
