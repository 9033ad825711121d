/*
 * Base class of remote stores; its static decoder sends URIs starting with imap to ImapStore and
 * rejects every other scheme.
 */
package cn.bralefen.app.mail;

import cn.bralefen.app.mail.store.ImapStore;

/**
 * A remote mail store.
 */
public abstract class Store {
    /**
     * Decodes a store URI, such as imap+ssl+://PLAIN:user:password@host:993, into its settings.
     */
    public static ServerSettings decodeStoreUri(String uri) {
        if (uri.startsWith("imap")) {
            return ImapStore.decodeUri(uri);
        }
        throw new IllegalArgumentException("Not a valid store URI");
    }
}
