/*
 * Read access to an IMAP connection's host, port, security mode, authentication type and
 * credentials, plus settable path prefix, delimiter and combined prefix, and a compression check
 * per type.
 */
package cn.bralefen.app.mail.transport.imap;

import cn.bralefen.app.mail.store.ImapStore;

public interface ImapSettings {
    String getHost();
    int getPort();
    int getConnectionSecurity();
    ImapStore.AuthType getAuthType();
    String getUsername();
    String getPassword();
    String getPathPrefix();
    void setPathPrefix(String prefix);
    String getPathDelimeter();
    void setPathDelimeter(String delimeter);
    String getCombinedPrefix();
    void setCombinedPrefix(String prefix);
    boolean useCompression(final int type);
}
