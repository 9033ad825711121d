/*
 * Supplies HttpClient 4 with TLS sockets from a private SSLContext that uses the platform's
 * default key and trust managers. Both socket methods take their sockets from that context rather
 * than from the truststore given to the superclass. The class also holds TRUST_ALL, a trust
 * manager that accepts every certificate chain, which CoremailSSLProtocolSocketFactory uses.
 */
package cn.bralefen.helper;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * An HttpClient 4 socket factory for Coremail servers: the server certificate is checked against
 * the platform's trusted authorities. TRUST_ALL serves CoremailSSLProtocolSocketFactory.
 */
public class CoremailSSLSocketFactory extends SSLSocketFactory {
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public CoremailSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Nulls select the default key managers, trust managers and random source.
        sslContext.init(null, null, null);
    }

    /**
     * Both check methods return without throwing, so every chain passes; it lists no accepted
     * issuers.
     */
    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
