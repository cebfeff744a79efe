/*
 * Builds HttpURLConnection requests through openConnection, which sets timeouts, turns off
 * caching, sets Accept and adds the Basic header when a credential is given. GET and POST helpers
 * then either return the connection for the caller to read, or pass it to getResponseStream, which
 * picks the success or error stream by status code. POST bodies are encoded as UTF-8 and sent in
 * fixed-length mode, so the full length is known before any byte is written.
 */
package net.dravafen.papertrell.sociallayer;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.utils.Utils;

/**
 * Plain HTTP access for the social layer and the store web service.
 *
 * A credential ("user:secret:...") travels as an HTTP Basic authorization header: the whole
 * credential string, Base64 encoded, after "Basic ". The server answers 401 when it refuses it.
 * Replies with a status of 400 or above give the server's error body (or null when it sent none),
 * so callers can still read the StatusCode and Message it carries.
 */
public class HTTPHandler {

    /**
     * Milliseconds: 30 s to connect and 60 s between reads; a timeout surfaces as an IOException
     * from the methods below.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    public HTTPHandler() {
    }

    /**
     * GET without a credential.
     */
    public static InputStream getUpdatedWebResponse(String url) throws IOException {
        // A null credential makes openConnection leave out the Authorization header.
        return getUpdatedWebResponse(url, null);
    }

    /**
     * GET with the credential sent as the authorization header.
     */
    public static InputStream getUpdatedWebResponse(String url, String credential) throws IOException {
        // getResponseStream performs the request and reads the status, so network failures are
        // thrown here rather than on the first read.
        HttpURLConnection conn = getHttpURLConnection(url, credential);
        return getResponseStream(conn);
    }

    /**
     * POST of the custom sign-up fields (an XML body) with the credential as the authorization
     * header.
     */
    public static InputStream getUpdatedWebResponseSignUp(String url, String credential, String customFieldsXml) throws IOException {
        HttpURLConnection conn = openConnection(url, credential);
        conn.setRequestMethod("POST");
        // A null body is sent as an empty body with length 0.
        writeBody(conn, "text/xml", customFieldsXml == null ? "" : customFieldsXml);
        return getResponseStream(conn);
    }

    /**
     * POST of a body with the given content type; the caller reads the response code and stream.
     */
    public static HttpURLConnection postUpdatedWebRequest(String url, String contentType, String body) throws IOException {
        // No credential is sent; the body is already written when the connection is returned, so
        // the caller's getResponseCode is the first read of the reply.
        HttpURLConnection conn = openConnection(url, null);
        conn.setRequestMethod("POST");
        writeBody(conn, contentType, body == null ? "" : body);
        return conn;
    }

    /**
     * multipart/form-data POST. A value naming an existing file is sent as that file's content
     * (field "file" of the support form); every other value is sent as a text field.
     */
    public static InputStream postFormData(String url, HashMap<String, String> params) throws IOException {
        // The boundary carries the current time in milliseconds so it is unlikely to occur inside
        // a field; the content is not checked for it.
        String boundary = "----PapertrellBoundary" + System.currentTimeMillis();
        // Multipart framing requires CRLF line endings.
        String lineEnd = "\r\n";
        HttpURLConnection conn = openConnection(url, null);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // The whole body, file contents included, is built in memory first so that its exact
        // length can be given to fixed-length streaming.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Every value is tested as a path: a text value that happens to name an existing
                // file is sent as that file's bytes, not as text.
                File file = new File(value);
                out.writeBytes("--" + boundary + lineEnd);
                if (!value.equals("") && file.isFile()) {
                    out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + lineEnd);
                    out.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);
                    FileInputStream fin = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Copies in 8 KB chunks until read returns -1 at end of file.
                        while ((read = fin.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        // The file is closed even when copying fails; the exception still
                        // propagates to the caller.
                        fin.close();
                    }
                    out.writeBytes(lineEnd);
                } else {
                    out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                    out.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd + lineEnd);
                    // Text is written as UTF-8 bytes because writeBytes keeps only the low byte of
                    // each character.
                    out.write(value.getBytes("UTF-8"));
                    out.writeBytes(lineEnd);
                }
            }
        }
        // The closing delimiter is the boundary followed by two dashes; without it the server
        // cannot tell that the last part has ended.
        out.writeBytes("--" + boundary + "--" + lineEnd);
        out.flush();

        byte[] body = bytes.toByteArray();
        // Must be set before getOutputStream opens the connection; it sends Content-Length and
        // stops the connection from buffering the body a second time.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream os = conn.getOutputStream();
        try {
            os.write(body);
            os.flush();
        } finally {
            os.close();
        }
        return getResponseStream(conn);
    }

    /**
     * A GET connection with the credential set, not yet connected; the caller reads
     * getResponseCode() (401 = credential refused) and the streams.
     */
    public static HttpURLConnection getHttpURLConnection(String url, String credential) throws IOException {
        HttpURLConnection conn = openConnection(url, credential);
        // This only configures the request; nothing goes out until the caller reads the response
        // code or a stream.
        conn.setRequestMethod("GET");
        return conn;
    }

    private static HttpURLConnection openConnection(String url, String credential) throws IOException {
        // openConnection creates the object only; the network connection is made on the first read
        // or write.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "text/xml, application/xml, application/json, */*");
        if (credential != null) {
            // NO_WRAP keeps the Base64 text on one line, since a line break would split the
            // header; for example the credential "ab" encodes to "YWI=", giving "Basic YWI=".
            String encoded = Base64.encodeToString(credential.getBytes("UTF-8"), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + encoded);
        }
        return conn;
    }

    private static void writeBody(HttpURLConnection conn, String contentType, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        // Output must be enabled and the headers set before getOutputStream, which opens the
        // connection and fixes the headers.
        conn.setDoOutput(true);
        // A null content type falls back to text/xml, and "; charset=UTF-8" is always appended, so
        // callers pass the bare type.
        conn.setRequestProperty("Content-Type", (contentType == null ? "text/xml" : contentType) + "; charset=UTF-8");
        // The length is the UTF-8 byte count, not the character count, so a body with non-ASCII
        // characters is announced with its real size.
        conn.setFixedLengthStreamingMode(data.length);
        OutputStream os = conn.getOutputStream();
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
    }

    private static InputStream getResponseStream(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if that has not happened yet and blocks until the
        // status line arrives.
        int code = conn.getResponseCode();
        if (code >= 400) {
            Utils.Logd("HTTPHandler", "HTTP " + code + " for " + conn.getURL());
            // For example, a 401 for a refused credential ends here, and the caller gets the error
            // body instead of the IOException that getInputStream throws for such codes.
            return conn.getErrorStream();
        }
        return conn.getInputStream();
    }
}
