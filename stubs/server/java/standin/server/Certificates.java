// Stand-in for the book-store web service, used only for runs and tests: its self-signed HTTPS certificate.
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes a key pair and a self-signed certificate for 127.0.0.1 with the JDK's keytool, in a
 * temporary folder, and gives the server side (key store) and the client side (trust store).
 */
final class Certificates {

    static final String HOST = "127.0.0.1";
    private static final String ALIAS = "store-standin";

    final File dir;
    final File keyStoreFile;
    final File trustStoreFile;
    final String password;
    private final KeyStore keyStore;
    private final KeyStore trustStore;

    private Certificates(File dir, File keyStoreFile, File trustStoreFile, String password,
                         KeyStore keyStore, KeyStore trustStore) {
        this.dir = dir;
        this.keyStoreFile = keyStoreFile;
        this.trustStoreFile = trustStoreFile;
        this.password = password;
        this.keyStore = keyStore;
        this.trustStore = trustStore;
    }

    static Certificates create(File dir) throws IOException, GeneralSecurityException {
        String password = Long.toHexString(new SecureRandom().nextLong()) + "pw";
        File keyStoreFile = new File(dir, "server.p12");
        File trustStoreFile = new File(dir, "trust.p12");
        List<String> cmd = new ArrayList<>();
        cmd.add(keytool());
        cmd.add("-genkeypair");
        cmd.add("-alias"); cmd.add(ALIAS);
        cmd.add("-keyalg"); cmd.add("RSA");
        cmd.add("-keysize"); cmd.add("2048");
        cmd.add("-validity"); cmd.add("3650");
        cmd.add("-dname"); cmd.add("CN=" + HOST + ", O=Book store stand-in");
        cmd.add("-ext"); cmd.add("SAN=ip:" + HOST + ",dns:localhost");
        cmd.add("-keystore"); cmd.add(keyStoreFile.getAbsolutePath());
        cmd.add("-storetype"); cmd.add("PKCS12");
        cmd.add("-storepass"); cmd.add(password);
        cmd.add("-keypass"); cmd.add(password);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making the certificate", e);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        Certificate cert = keyStore.getCertificate(ALIAS);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(ALIAS, cert);
        try (OutputStream out2 = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out2, password.toCharArray());
        }
        keyStoreFile.deleteOnExit();
        trustStoreFile.deleteOnExit();
        return new Certificates(dir, keyStoreFile, trustStoreFile, password, keyStore, trustStore);
    }

    private static String keytool() {
        File inHome = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool");
        return inHome.canExecute() ? inHome.getAbsolutePath() : "keytool";
    }

    /** TLS context for the HTTPS server. */
    SSLContext serverContext() throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** TLS context that trusts only this certificate. */
    SSLContext clientContext() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Makes this JVM's HttpsURLConnection trust the certificate: the default socket factory, a
     * host name check that accepts 127.0.0.1 (others go to the previous check), and the
     * javax.net.ssl.trustStore properties for anything that builds its own default context.
     */
    void installClientTrust() throws GeneralSecurityException {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
        final HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(
                (host, session) -> HOST.equals(host) || previous.verify(host, session));
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
