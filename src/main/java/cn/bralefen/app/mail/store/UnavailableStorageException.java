/*
 * Signals that an account's storage cannot be reached right now, carrying only a message for the
 * caller.
 */
package cn.bralefen.app.mail.store;

import cn.bralefen.app.mail.MessagingException;

/**
 * The storage that holds an account's database cannot be used now (for example an unmounted SD
 * card).
 */
public class UnavailableStorageException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public UnavailableStorageException(String message) {
        super(message);
    }
}
