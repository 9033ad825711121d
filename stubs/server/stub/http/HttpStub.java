/*
 * Part of the server stand-ins: a small HTTP/1.1 server on loopback for them, one request per
 * connection. Unlike the JDK's, it sends header names exactly as given (a client here matches
 * "Set-Cookie" case-sensitively).
 */
package stub.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each accepted connection gets its own daemon thread. That thread reads the request line and
 * headers, reads a body by Content-Length or chunked coding, and hands the Exchange to the handler
 * before closing the socket. Header lookups ignore case, and response headers go out in the order
 * they were added. send writes the whole answer at once, with a fixed reason phrase and
 * Connection: close, with no Content-Length for 204 or 304, and with no body for HEAD. If the
 * handler throws before sending, a 500 carrying the exception text is sent.
 */
public class HttpStub {
    /** Answers one request. */
    public interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    /** One request and its answer. */
    public static class Exchange {
        private final String method;
        private final URI uri;
        private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        private byte[] body;
        private final List<String[]> responseHeaders = new ArrayList<String[]>();
        private final OutputStream out;
        private boolean sent;

        Exchange(String method, URI uri, OutputStream out) {
            this.method = method;
            this.uri = uri;
            this.out = out;
        }

        public String getMethod() {
            return method;
        }

        public URI getUri() {
            return uri;
        }

        public String getHeader(String name) {
            return headers.get(name);
        }

        public byte[] getBody() {
            return body;
        }

        public void addHeader(String name, String value) {
            responseHeaders.add(new String[] {name, value});
        }

        public void send(int status, String type, byte[] content) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " Status\r\n");
            if (type != null) {
                head.append("Content-Type: ").append(type).append("\r\n");
            }
            for (String[] header : responseHeaders) {
                head.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
            boolean noBody = status == 204 || status == 304;
            if (!noBody) {
                head.append("Content-Length: ").append(content == null ? 0 : content.length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (!noBody && content != null && !"HEAD".equals(method)) {
                out.write(content);
            }
            out.flush();
            sent = true;
        }
    }

    private final ServerSocket socket;
    private final Handler handler;

    public HttpStub(int port, Handler handler) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.handler = handler;
        Thread acceptor = new Thread(this::accept, "http-stub-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                Thread worker = new Thread(() -> serve(connection));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket c = connection) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] request = readLine(in).split(" ");
            Exchange exchange = new Exchange(request[0], URI.create(request[1]), c.getOutputStream());
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                exchange.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String length = exchange.getHeader("Content-Length");
            if (length != null) {
                body.write(in.readNBytes(Integer.parseInt(length)));
            } else if ("chunked".equalsIgnoreCase(exchange.getHeader("Transfer-Encoding"))) {
                for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0;
                        size = Integer.parseInt(readLine(in).trim(), 16)) {
                    body.write(in.readNBytes(size));
                    readLine(in);
                }
                readLine(in);
            }
            exchange.body = body.toByteArray();
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                if (!exchange.sent) {
                    exchange.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}
