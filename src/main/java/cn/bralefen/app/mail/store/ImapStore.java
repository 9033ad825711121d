/*
 * Reaches an IMAP server through Jakarta Mail, using settings decoded from a store URI, and
 * converts between such URIs and ServerSettings. Each ImapFolder builds its own session, store
 * connection and folder in open(), and the list, fetch, flag and expunge calls use them until
 * close() drops them. Message lists carry only UIDs. Fetch looks each message up again by its UID
 * and copies the envelope, flags, attachment count and a plain-text body into the app's Message.
 * The path prefix, delimiter and combined prefix are plain fields kept for ImapSettings and are
 * not read elsewhere in this class.
 */
package cn.bralefen.app.mail.store;

import cn.bralefen.app.controller.MessageRetrievalListener;
import cn.bralefen.app.mail.Address;
import cn.bralefen.app.mail.CertificateValidationException;
import cn.bralefen.app.mail.ConnectionSecurity;
import cn.bralefen.app.mail.FetchProfile;
import cn.bralefen.app.mail.Flag;
import cn.bralefen.app.mail.Folder;
import cn.bralefen.app.mail.Message;
import cn.bralefen.app.mail.MessagingException;
import cn.bralefen.app.mail.ServerSettings;
import cn.bralefen.app.mail.Store;
import cn.bralefen.app.mail.transport.imap.ImapSettings;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * An IMAP store, reached with the settings of its store URI through Jakarta Mail.
 */
public class ImapStore extends Store implements ImapSettings {
    /**
     * Stored as names in ServerSettings and in store URIs; valueOf on a name that is not listed
     * here throws IllegalArgumentException.
     */
    public enum AuthType { PLAIN, CRAM_MD5 }

    /**
     * Decoded once in the constructor; every folder's open reads the host, port, security and
     * credentials from it.
     */
    private final ServerSettings settings;
    private String pathPrefix;
    private String pathDelimeter = "/";
    private String combinedPrefix;

    public ImapStore(String storeUri) {
        settings = decodeUri(storeUri);
    }

    /**
     * imap://, imap+tls+:// or imap+ssl+:// followed by [AUTH:]user:password@host[:port][/prefix],
     * user and password URL-encoded.
     */
    public static ServerSettings decodeUri(String uri) {
        try {
            URI imapUri = new URI(uri);
            String scheme = imapUri.getScheme();
            ConnectionSecurity security;
            int port;
            // The scheme must be exactly imap for no security, while imap+tls+ and imap+ssl+ match
            // by prefix. imap+ssl+ gives SSL_TLS_REQUIRED with default port 993, and imap gives
            // NONE with 143.
            if (scheme.equals("imap")) {
                security = ConnectionSecurity.NONE;
                port = 143;
            } else if (scheme.startsWith("imap+tls")) {
                security = ConnectionSecurity.STARTTLS_REQUIRED;
                port = 143;
            } else if (scheme.startsWith("imap+ssl")) {
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
                port = 993;
            } else {
                throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
            }
            // getPort returns -1 when the URI names no port, and then the scheme's default is
            // kept.
            if (imapUri.getPort() != -1) {
                port = imapUri.getPort();
            }
            String authType = AuthType.PLAIN.name();
            String username = null;
            String password = null;
            // The raw user info keeps percent escapes, so an encoded colon inside a password does
            // not split it; each piece is decoded only after the split.
            String userInfo = imapUri.getRawUserInfo();
            if (userInfo != null) {
                // PLAIN:bob:secret gives three parts, and the first is the auth type; bob:secret
                // gives two, and the auth type stays PLAIN; bob alone leaves the password null.
                // split drops trailing empty strings, so bob: also gives a null password.
                String[] parts = userInfo.split(":");
                int first = 0;
                if (parts.length > 2) {
                    authType = AuthType.valueOf(parts[0]).name();
                    first = 1;
                }
                // URLDecoder also turns + into a space, which matches URLEncoder in createUri.
                username = URLDecoder.decode(parts[first], "UTF-8");
                if (parts.length > first + 1) {
                    password = URLDecoder.decode(parts[first + 1], "UTF-8");
                }
            }
            return new ServerSettings("IMAP", imapUri.getHost(), port, security, authType, username, password);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid ImapStore URI", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Couldn't urldecode username or password.", e);
        }
    }

    /**
     * The store URI of the given settings, the inverse of decodeUri.
     */
    public static String createUri(ServerSettings server) {
        try {
            String scheme;
            // Optional and required variants share a scheme, so decodeUri reads the result back as
            // the required form: STARTTLS_OPTIONAL is written as imap+tls+ and decodes as
            // STARTTLS_REQUIRED.
            switch (server.connectionSecurity) {
                case SSL_TLS_OPTIONAL:
                case SSL_TLS_REQUIRED:
                    scheme = "imap+ssl+";
                    break;
                case STARTTLS_OPTIONAL:
                case STARTTLS_REQUIRED:
                    scheme = "imap+tls+";
                    break;
                default:
                    scheme = "imap";
            }
            // User info always has three colon-separated parts, led by the auth type. The name and
            // password are URL-encoded so a colon or @ in them cannot break the URI, and a null
            // password is written as an empty string.
            String userInfo = server.authenticationType + ":" + URLEncoder.encode(server.username, "UTF-8")
                    + ":" + URLEncoder.encode(server.password == null ? "" : server.password, "UTF-8");
            // The port is always written out, so decoding never falls back to the scheme default.
            return scheme + "://" + userInfo + "@" + server.host + ":" + server.port;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Could not encode username or password", e);
        }
    }

    /**
     * Each call returns a new, unopened folder; nothing connects until open.
     */
    public Folder getFolder(String name) {
        return new ImapFolder(name);
    }

    /**
     * Keeps only InternetAddress entries and turns a null array into an empty one, so fetch never
     * puts null into a Message's address fields.
     */
    private static Address[] addresses(jakarta.mail.Address[] addresses) {
        List<Address> result = new ArrayList<Address>();
        if (addresses != null) {
            for (jakarta.mail.Address address : addresses) {
                if (address instanceof InternetAddress) {
                    InternetAddress internet = (InternetAddress) address;
                    result.add(new Address(internet.getAddress(), internet.getPersonal()));
                }
            }
        }
        return result.toArray(new Address[result.size()]);
    }

    /**
     * Maps the app's flags to IMAP system flags; any flag without a counterpart gives null, which
     * the flag loop in fetch skips.
     */
    private static jakarta.mail.Flags.Flag systemFlag(Flag flag) {
        switch (flag) {
            case SEEN:
                return jakarta.mail.Flags.Flag.SEEN;
            case FLAGGED:
                return jakarta.mail.Flags.Flag.FLAGGED;
            case ANSWERED:
                return jakarta.mail.Flags.Flag.ANSWERED;
            case DELETED:
                return jakarta.mail.Flags.Flag.DELETED;
            case DRAFT:
                return jakarta.mail.Flags.Flag.DRAFT;
            default:
                return null;
        }
    }

    /**
     * A folder of the store; open() connects, close() disconnects.
     */
    private class ImapFolder extends Folder {
        /**
         * Both are null before a successful open and again after close.
         */
        private jakarta.mail.Store mStore;
        private jakarta.mail.Folder mFolder;

        ImapFolder(String name) {
            super(name);
        }

        @Override
        public void open() throws MessagingException {
            // SSL uses the imaps protocol, which starts TLS at connect; STARTTLS uses plain imap
            // and upgrades the connection. Jakarta Mail reads mail.<protocol>.* properties, so the
            // prefix must match the chosen protocol. The timeouts are in milliseconds.
            boolean ssl = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_OPTIONAL
                    || settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED;
            String protocol = ssl ? "imaps" : "imap";
            Properties props = new Properties();
            props.put("mail." + protocol + ".connectiontimeout", "30000");
            props.put("mail." + protocol + ".timeout", "60000");
            // Reading a message for its preview leaves it unread on the server.
            props.put("mail." + protocol + ".peek", "true");
            // These are put only under mail.imap, which fits because STARTTLS never selects imaps;
            // required is true only for STARTTLS_REQUIRED.
            if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_OPTIONAL
                    || settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
                props.put("mail.imap.starttls.enable", "true");
                props.put("mail.imap.starttls.required",
                        String.valueOf(settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED));
            }
            try {
                // A fresh Session is built from these properties on each open, so folders never
                // share a connection.
                mStore = Session.getInstance(props).getStore(protocol);
                mStore.connect(settings.host, settings.port, settings.username, settings.password);
                mFolder = mStore.getFolder(getName());
                // READ_WRITE is needed for setFlag and expunge to change the server's copy.
                mFolder.open(jakarta.mail.Folder.READ_WRITE);
            } catch (AuthenticationFailedException e) {
                close();
                throw new MessagingException("Authentication failed: " + e.getMessage(), e);
            } catch (jakarta.mail.MessagingException e) {
                close();
                // Walks the whole cause chain; an SSLException at any depth is rethrown as
                // CertificateValidationException instead of the generic failure.
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof SSLException) {
                        throw new CertificateValidationException(cause.getMessage(), cause);
                    }
                }
                throw new MessagingException("Could not open " + getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            // close(false) closes the folder without expunging. Errors while closing are ignored,
            // and the fields are cleared anyway, so the next open starts clean.
            try {
                if (mFolder != null && mFolder.isOpen()) {
                    mFolder.close(false);
                }
                if (mStore != null) {
                    mStore.close();
                }
            } catch (jakarta.mail.MessagingException e) {
                // already gone
            }
            mFolder = null;
            mStore = null;
        }

        @Override
        public List<Message> getMessages() throws MessagingException {
            try {
                // Needs an open folder. The UIDs of all messages are fetched in one batch, then
                // each is stored as a decimal string that find parses back with Long.parseLong.
                jakarta.mail.Message[] all = mFolder.getMessages();
                jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
                profile.add(UIDFolder.FetchProfileItem.UID);
                mFolder.fetch(all, profile);
                List<Message> messages = new ArrayList<Message>();
                for (jakarta.mail.Message message : all) {
                    messages.add(new Message(String.valueOf(((UIDFolder) mFolder).getUID(message))));
                }
                return messages;
            } catch (jakarta.mail.MessagingException e) {
                throw new MessagingException("Could not list " + getName(), e);
            }
        }

        /**
         * Returns null when the server has no message with that UID, for example one expunged
         * since listing; a UID that is not a number throws NumberFormatException.
         */
        private jakarta.mail.Message find(Message message) throws jakarta.mail.MessagingException {
            return ((UIDFolder) mFolder).getMessageByUID(Long.parseLong(message.getUid()));
        }

        @Override
        public void fetch(List<Message> messages, FetchProfile profile, MessageRetrievalListener listener)
                throws MessagingException {
            // number counts only messages that were found. A missing message gets messageStarted
            // but is skipped by continue, with no messageFinished and no increment. Three messages
            // with one missing end with messagesFinished(2), and the message after the missing one
            // repeats its index.
            int number = 0;
            for (Message message : messages) {
                if (listener != null) {
                    listener.messageStarted(message.getUid(), number, messages.size());
                }
                try {
                    jakarta.mail.Message remote = find(message);
                    if (remote == null) {
                        continue;
                    }
                    if (profile.contains(FetchProfile.Item.ENVELOPE)) {
                        message.setSubject(remote.getSubject());
                        message.setFrom(addresses(remote.getFrom()));
                        message.setTo(addresses(remote.getRecipients(jakarta.mail.Message.RecipientType.TO)));
                        message.setCc(addresses(remote.getRecipients(jakarta.mail.Message.RecipientType.CC)));
                        message.setSentDate(remote.getSentDate());
                        message.setInternalDate(remote.getReceivedDate());
                        // getHeader returns null when the header is absent; otherwise only the
                        // first value is kept, trimmed.
                        String[] id = remote.getHeader("Message-ID");
                        message.setMessageId(id == null ? null : id[0].trim());
                        String[] inReplyTo = remote.getHeader("In-Reply-To");
                        message.setInReplyTo(inReplyTo == null ? null : inReplyTo[0].trim());
                    }
                    if (profile.contains(FetchProfile.Item.FLAGS)) {
                        // Cleared first so flags removed on the server also disappear locally;
                        // only flags that systemFlag maps can be added back.
                        message.getFlags().clear();
                        for (Flag flag : Flag.values()) {
                            jakarta.mail.Flags.Flag system = systemFlag(flag);
                            if (system != null && remote.isSet(system)) {
                                message.getFlags().add(flag);
                            }
                        }
                    }
                    // BODY and BODY_SANE both download the full content here.
                    if (profile.contains(FetchProfile.Item.BODY_SANE) || profile.contains(FetchProfile.Item.BODY)) {
                        StringBuilder text = new StringBuilder();
                        message.setAttachmentCount(readParts(remote, text));
                        message.setBody(text.toString());
                    }
                } catch (Exception e) {
                    throw new MessagingException("Could not fetch message " + message.getUid(), e);
                }
                if (listener != null) {
                    listener.messageFinished(message, number, messages.size());
                }
                number++;
            }
            if (listener != null) {
                listener.messagesFinished(number);
            }
        }

        /** Appends the first text of the part to text and counts its attachments. */
        private int readParts(Part part, StringBuilder text) throws Exception {
            // Recurses through nested multiparts and sums their attachment counts. The builder is
            // shared, so the first text part wins: in a multipart/alternative of text/plain and
            // text/html, the plain part fills it and the HTML is skipped because text is no longer
            // empty.
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                int attachments = 0;
                for (int i = 0; i < multipart.getCount(); i++) {
                    attachments += readParts(multipart.getBodyPart(i), text);
                }
                return attachments;
            }
            // A part with attachment disposition or any file name counts as one attachment and
            // never adds text, even when it is text/plain.
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
                return 1;
            }
            if (text.length() == 0 && part.isMimeType("text/plain")) {
                text.append((String) part.getContent());
            } else if (text.length() == 0 && part.isMimeType("text/html")) {
                // Tags become spaces and whitespace runs collapse: <p>Hi</p><p>there</p> gives "
                // Hi  there ", then "Hi there" after collapsing and trimming. Entities are left as
                // they are.
                text.append(((String) part.getContent()).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
            return 0;
        }

        @Override
        public void setFlag(List<Message> messages, Flag flag, boolean value) throws MessagingException {
            try {
                // Messages missing on the server are skipped. A server error stops the loop, and
                // the messages changed before it keep their new flag.
                for (Message message : messages) {
                    jakarta.mail.Message remote = find(message);
                    if (remote != null) {
                        remote.setFlag(systemFlag(flag), value);
                    }
                }
            } catch (jakarta.mail.MessagingException e) {
                throw new MessagingException("Could not set " + flag, e);
            }
        }

        @Override
        public void expunge() throws MessagingException {
            try {
                // Permanently removes the messages flagged DELETED on the server; needs an open
                // folder.
                mFolder.expunge();
            } catch (jakarta.mail.MessagingException e) {
                throw new MessagingException("Could not expunge " + getName(), e);
            }
        }
    }

    @Override
    public String getHost() {
        return settings.host;
    }

    @Override
    public int getPort() {
        return settings.port;
    }

    @Override
    public int getConnectionSecurity() {
        // The enum's ordinal, so the value depends on the declaration order of ConnectionSecurity.
        return settings.connectionSecurity.ordinal();
    }

    @Override
    public AuthType getAuthType() {
        // Throws IllegalArgumentException if the stored name is not an AuthType.
        return AuthType.valueOf(settings.authenticationType);
    }

    @Override
    public String getUsername() {
        return settings.username;
    }

    @Override
    public String getPassword() {
        return settings.password;
    }

    @Override
    public String getPathPrefix() {
        // Null until setPathPrefix is called.
        return pathPrefix;
    }

    @Override
    public void setPathPrefix(String prefix) {
        pathPrefix = prefix;
    }

    @Override
    public String getPathDelimeter() {
        return pathDelimeter;
    }

    @Override
    public void setPathDelimeter(String delimeter) {
        pathDelimeter = delimeter;
    }

    @Override
    public String getCombinedPrefix() {
        return combinedPrefix;
    }

    @Override
    public void setCombinedPrefix(String prefix) {
        combinedPrefix = prefix;
    }

    @Override
    public boolean useCompression(final int type) {
        // Compression is off for every connection type.
        return false;
    }
}
