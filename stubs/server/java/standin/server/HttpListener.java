// Stand-in for the book-store web service, used only for runs and tests: a minimal HTTP/1.1
// listener (plain or TLS). The JDK's own HTTP server refuses request paths that begin with "//",
// which the app sends ("…//subscription/verify"), so requests are read here directly.
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

/**
 * Accepts connections on 127.0.0.1 and a free port, reads one request per connection
 * (Content-Length or chunked body), hands it to the handler and writes the reply with a
 * Content-Length, then closes the connection.
 */
final class HttpListener {

    /** A request as read from the socket. */
    static final class Incoming {
        final String method;
        /** The request target as sent: path and query, e.g. "//subscription/verify?accesstoken=-1". */
        final String target;
        final Map<String, List<String>> headers;
        final byte[] body;

        Incoming(String method, String target, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(Incoming request);
    }

    private static final int MAX_HEADER_BYTES = 64 * 1024;
    private static final int MAX_BODY_BYTES = 64 * 1024 * 1024;

    private final ServerSocket serverSocket;
    private final ExecutorService executor;
    private final Handler handler;
    private final Thread acceptor;
    private volatile boolean running = true;

    HttpListener(InetAddress address, SSLContext tls, ExecutorService executor, Handler handler, String name)
            throws IOException {
        this.serverSocket = tls == null ? new ServerSocket(0, 50, address)
                : tls.getServerSocketFactory().createServerSocket(0, 50, address);
        this.executor = executor;
        this.handler = handler;
        this.acceptor = new Thread(this::acceptLoop, name);
        this.acceptor.setDaemon(true);
        this.acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (SocketException e) {
                if (!running) {
                    return;
                }
            } catch (Exception e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Incoming request;
            try {
                request = read(in);
            } catch (IOException | RuntimeException e) {
                write(out, "GET", Reply.failure(400, "Bad request."));
                return;
            }
            if (request == null) {
                return;
            }
            Reply reply;
            try {
                reply = handler.handle(request);
            } catch (RuntimeException e) {
                reply = Reply.failure(500, "Server error: " + e);
            }
            write(out, request.method, reply);
        } catch (IOException e) {
            // the client went away, or the TLS handshake failed
        }
    }

    private static Incoming read(InputStream in) throws IOException {
        String requestLine = line(in);
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) {
            throw new IOException("bad request line: " + requestLine);
        }
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        int total = requestLine.length();
        String header;
        while ((header = line(in)) != null && !header.isEmpty()) {
            total += header.length();
            if (total > MAX_HEADER_BYTES) {
                throw new IOException("headers too long");
            }
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.computeIfAbsent(header.substring(0, colon).trim(), k -> new ArrayList<>())
                        .add(header.substring(colon + 1).trim());
            }
        }
        byte[] body;
        String transfer = first(headers, "Transfer-Encoding");
        String length = first(headers, "Content-Length");
        if (transfer != null && transfer.toLowerCase(Locale.ROOT).contains("chunked")) {
            body = chunked(in);
        } else if (length != null) {
            int n = Integer.parseInt(length.trim());
            if (n < 0 || n > MAX_BODY_BYTES) {
                throw new IOException("bad Content-Length");
            }
            body = in.readNBytes(n);
            if (body.length != n) {
                throw new IOException("body cut short");
            }
        } else {
            body = new byte[0];
        }
        return new Incoming(parts[0].toUpperCase(Locale.ROOT), parts[1], headers, body);
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = line(in);
            if (sizeLine == null) {
                throw new IOException("chunked body cut short");
            }
            int semi = sizeLine.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
            if (size == 0) {
                // trailers up to the empty line
                String trailer;
                while ((trailer = line(in)) != null && !trailer.isEmpty()) {
                    // ignored
                }
                return out.toByteArray();
            }
            if (out.size() + size > MAX_BODY_BYTES) {
                throw new IOException("body too long");
            }
            out.write(in.readNBytes(size));
            line(in);
        }
    }

    /** One CRLF (or LF) ended line in ISO-8859-1, null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
            if (buf.size() > MAX_HEADER_BYTES) {
                throw new IOException("line too long");
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static void write(OutputStream out, String method, Reply reply) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
        head.append("Content-Type: ").append(reply.contentType).append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(reply.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            out.write(reply.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }
}
