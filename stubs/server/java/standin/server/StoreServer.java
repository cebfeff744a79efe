// Stand-in for the book-store web service, used only for runs and tests (never shipped): a local
// server on 127.0.0.1 answering the app's store calls from its data folder. Plain JDK 17.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The store service stand-in. HTTP (baseUrl) carries the API; HTTPS (httpsBaseUrl, self-signed
 * certificate made at start) carries the book zips, because the app's downloader only takes
 * HTTPS. Both bind 127.0.0.1 on free ports.
 *
 * <pre>
 * StoreServer s = StoreServer.start(new File("stubs/server/data"));
 * s.installClientTrust();           // this JVM's HttpsURLConnection now trusts the zips' certificate
 * prefs "SharedPreference": server = s.baseUrl() + "Applications/", mblurbService = mblurbRegister = s.baseUrl()
 * s.requests();                     // what it received: method, path+query, body
 * s.stop();
 * </pre>
 */
public final class StoreServer {

    /** One request received: method, path with query as sent, body (text; multipart parts summarised). */
    public record Request(String method, String path, String body) {
    }

    private final StoreData data;
    private final Certificates certificates;
    private final HttpListener http;
    private final HttpListener https;
    private final ExecutorService executor;
    private final Router api = new Router();
    private final Router zips = new Router();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final File tempDir;

    private StoreServer(File dataDir) throws Exception {
        InetAddress loopback = InetAddress.getByName(Certificates.HOST);
        tempDir = Files.createTempDirectory("store-standin").toFile();
        tempDir.deleteOnExit();
        data = new StoreData(dataDir.getAbsoluteFile());
        certificates = Certificates.create(tempDir);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-standin");
            t.setDaemon(true);
            return t;
        });
        http = new HttpListener(loopback, null, executor, request -> serve(request, api), "store-standin-http");
        https = new HttpListener(loopback, certificates.serverContext(), executor,
                request -> serve(request, zips), "store-standin-https");
        // More endpoint groups register here the same way: new XyzApi(data, ...).routes(api).
        SocialApi social = new SocialApi(data);
        StoreApi store = new StoreApi(data, social, baseUrl(), httpsBaseUrl());
        store.routes(api);
        store.zipRoutes(zips);
        social.routes(api);
    }

    /** Reads the data folder, zips its books, makes the certificate and starts both servers. */
    public static StoreServer start(File dataDir) throws IOException {
        try {
            return new StoreServer(dataDir);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("store stand-in did not start: " + e, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String baseUrl() {
        return "http://" + Certificates.HOST + ":" + http.port() + "/";
    }

    /** "https://127.0.0.1:&lt;port&gt;/" (zips only) */
    public String httpsBaseUrl() {
        return "https://" + Certificates.HOST + ":" + https.port() + "/";
    }

    /** The requests received so far, oldest first (API and zips). */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The trust store file (PKCS12) holding the server's certificate, and its password. */
    public File trustStore() {
        return certificates.trustStoreFile;
    }

    public String trustStorePassword() {
        return certificates.password;
    }

    /**
     * Makes this JVM's HttpsURLConnection trust the server's certificate: default SSL socket
     * factory, a host name check accepting 127.0.0.1, and the javax.net.ssl.trustStore properties.
     */
    public void installClientTrust() throws IOException {
        try {
            certificates.installClientTrust();
        } catch (Exception e) {
            throw new IOException("could not install trust: " + e, e);
        }
    }

    public void stop() {
        http.stop();
        https.stop();
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        certificates.keyStoreFile.delete();
        certificates.trustStoreFile.delete();
        tempDir.delete();
    }

    private Reply serve(HttpListener.Incoming request, Router router) {
        String target = request.target;
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        Call call = new Call(request.method, normalise(rawPath), rawQuery, request.headers, request.body);
        requests.add(new Request(request.method, target, recordedBody(call)));
        Router.Endpoint endpoint = router.find(call);
        if (endpoint == null) {
            return router.knowsPath(call) ? Reply.failure(405, "Method not allowed.")
                    : Reply.failure(404, "Unknown endpoint: " + call.path);
        }
        try {
            return endpoint.handle(call);
        } catch (Exception e) {
            return Reply.failure(500, "Server error: " + e);
        }
    }

    /** Path without leading, trailing or doubled slashes ("//subscription/verify" is "subscription/verify"). */
    private static String normalise(String rawPath) {
        StringBuilder sb = new StringBuilder();
        for (String seg : rawPath.split("/")) {
            if (!seg.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(seg);
            }
        }
        return sb.toString();
    }

    private static String recordedBody(Call call) {
        String type = call.header("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> f : StoreApi.formFields(call).entrySet()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(f.getKey()).append('=').append(f.getValue());
            }
            return sb.toString();
        }
        return new String(call.body, StandardCharsets.UTF_8);
    }

    /** Starts the stand-in on the data folder given (default stubs/server/data) and prints its base URL. */
    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        StoreServer server = StoreServer.start(dataDir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        System.out.println("zips: " + server.httpsBaseUrl());
        System.out.println("trust store: " + server.trustStore().getAbsolutePath()
                + " (PKCS12, password " + server.trustStorePassword() + ")");
        System.out.flush();
        Thread.currentThread().join();
    }
}
