/*
 * Gives commons-httpclient 3 TLS sockets that accept any server certificate, using TRUST_ALL from
 * CoremailSSLSocketFactory. The underlying factory is built once, on first use, and shared by all
 * the createSocket forms. Only the form that takes connection params adds a connect timeout. The
 * others pass straight to the shared factory.
 */
package cn.bralefen.helper;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A commons-httpclient 3 socket factory for the DAV connections to Coremail servers, taking any
 * server certificate.
 */
public class CoremailSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    private javax.net.ssl.SSLSocketFactory factory;

    /**
     * synchronized so that threads share one factory; if building fails, factory stays null and
     * the next call tries again.
     */
    private synchronized javax.net.ssl.SSLSocketFactory getFactory() throws IOException {
        if (factory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {CoremailSSLSocketFactory.TRUST_ALL}, null);
                factory = context.getSocketFactory();
            } catch (Exception e) {
                // Wrapped as IOException because the createSocket signatures allow only that
                // checked exception.
                throw new IOException(e);
            }
        }
        return factory;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // No params, or a timeout of 0, means no connect timeout, which the four-argument form
        // already gives.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // The socket starts unconnected so the timeout, in milliseconds, can be passed to connect
        // after binding the local address.
        Socket socket = getFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getFactory().createSocket(host, port);
    }

    /**
     * Layers TLS over a socket already open to the host; autoClose decides whether closing the TLS
     * socket also closes that one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getFactory().createSocket(socket, host, port, autoClose);
    }
}
