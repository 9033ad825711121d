package cn.bralefen.app.mail;

/**
 * As an enum, Flag only exposes the system-defined flags.
 */
public enum Flag {
    /**
     * DELETED marks a message for removal and SEEN marks it as read, as with the standard mail
     * flags.
     */
    DELETED,
    SEEN,
    /**
     * Signals that a reply has been sent for this message.
     */
    ANSWERED,
    /**
     * Used to mark a message "important" or "urgent"
     */
    FLAGGED,
    /**
     * Indicates that the message is a draft.
     */
    DRAFT,

    /**
     * Indicates that a message has just been received by the server
     */
    RECENT,

    /**
     * means the message is resent.
     */
    FORWARDED,

    // Below this line are flags used internally by the app.
    X_DESTROYED, X_SEND_FAILED, X_SEND_IN_PROGRESS, X_DOWNLOADED_FULL, X_DOWNLOADED_PARTIAL,
    X_REMOTE_COPY_STARTED,
    /**
     * We've received headers for this message (at least).
     */
    X_GOT_ALL_HEADERS;
}
