/*
 * Immutable holder of the connection details taken from or written into a store URI: protocol
 * type, host, port, security, authentication type and credentials.
 */
package cn.bralefen.app.mail;

/**
 * The parts of a store or transport URI.
 */
public class ServerSettings {
    public final String type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    /**
     * Holds an ImapStore.AuthType name such as PLAIN; ImapStore.getAuthType parses it back with
     * valueOf.
     */
    public final String authenticationType;
    public final String username;
    public final String password;

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
            String authenticationType, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
