package cn.bralefen.app.mail.store;

import cn.bralefen.app.mail.ConnectionSecurity;
import cn.bralefen.app.mail.ServerSettings;
import cn.bralefen.app.mail.Store;
import cn.bralefen.app.mail.transport.imap.ImapSettings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * An IMAP store, reached with the settings of its store URI.
 */
public class ImapStore extends Store implements ImapSettings {
    public enum AuthType { PLAIN, CRAM_MD5 }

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
            if (imapUri.getPort() != -1) {
                port = imapUri.getPort();
            }
            String authType = AuthType.PLAIN.name();
            String username = null;
            String password = null;
            String userInfo = imapUri.getRawUserInfo();
            if (userInfo != null) {
                String[] parts = userInfo.split(":");
                int first = 0;
                if (parts.length > 2) {
                    authType = AuthType.valueOf(parts[0]).name();
                    first = 1;
                }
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
            String userInfo = server.authenticationType + ":" + URLEncoder.encode(server.username, "UTF-8")
                    + ":" + URLEncoder.encode(server.password == null ? "" : server.password, "UTF-8");
            return scheme + "://" + userInfo + "@" + server.host + ":" + server.port;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Could not encode username or password", e);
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
        return settings.connectionSecurity.ordinal();
    }

    @Override
    public AuthType getAuthType() {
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
        return false;
    }
}
