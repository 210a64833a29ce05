// Stand-in TLS identity for the loopback stand-in servers (RelayServer, CoreApiServer): the
// certificate a real relay or core would present. It makes a self-signed RSA key pair and
// certificate for CN=localhost (SAN IP:127.0.0.1, DNS:localhost) with the JDK's keytool, loads it,
// and hands out the server SSLContext, a client SSLContext / SSLSocketFactory trusting exactly this
// certificate, and the certificate's SHA-256 pin as the app's "tls_sha256" lists it.
package net.jalnerio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class LoopbackTls {
    private static final String ALIAS = "loopback";
    private static final char[] PASS = "loopback".toCharArray();
    private static LoopbackTls shared;

    private final KeyStore keyStore;
    private final X509Certificate certificate;

    /** A fresh identity, made in a temp dir that is removed once loaded (about a second of keytool). */
    public LoopbackTls() throws IOException {
        this(null);
    }

    /** The identity kept in [p12]: loaded when the file exists, else made there and kept (same pin on every start). */
    public LoopbackTls(File p12) throws IOException {
        File dir = null;
        File file = p12;
        if (file == null) {
            dir = Files.createTempDirectory("loopback-tls").toFile();
            file = new File(dir, "loopback.p12");
        }
        try {
            if (!file.isFile()) {
                genKeyPair(file, new String(PASS), "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                        "-sigalg", "SHA256withRSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                        "-validity", "3650");
            }
            keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASS);
            }
            certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
            if (certificate == null) throw new IOException(file + " holds no entry " + ALIAS);
        } catch (GeneralSecurityException e) {
            throw new IOException("loading " + file + ": " + e, e);
        } finally {
            if (dir != null) {
                file.delete();
                dir.delete();
            }
        }
    }

    /** One identity per class loader, for tests that do not care which. */
    public static synchronized LoopbackTls shared() throws IOException {
        if (shared == null) shared = new LoopbackTls();
        return shared;
    }

    /** The JDK's keytool -genkeypair with args, into a new PKCS12 file whose store and key password is pass. */
    static void genKeyPair(File file, String pass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool", "-genkeypair"));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass,
                "-noprompt"));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("keytool did not finish");
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted waiting for keytool", e);
        }
        if (p.exitValue() != 0 || !file.isFile()) {
            throw new IOException("keytool failed (" + p.exitValue() + "): " + out.trim());
        }
    }

    /** Lowercase hex SHA-256 of the certificate's DER encoding: the app's "tls_sha256" pin. */
    public String sha256Hex() {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Server side: presents this certificate. */
    public SSLContext sslContext() {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASS);
            return context(kmf.getKeyManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Client side: trusts this certificate and nothing else. */
    private SSLContext trustingSslContext() {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(ALIAS, certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            return context(null, tmf.getTrustManagers());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For HttpsURLConnection.setDefaultSSLSocketFactory in tests. */
    public SSLSocketFactory trustingSocketFactory() {
        return trustingSslContext().getSocketFactory();
    }

    // The default TLS provider, so under a host that puts Conscrypt first (Robolectric) the
    // stand-ins speak through it as the app does; SunJSSE fails to start in that setup.
    private static SSLContext context(KeyManager[] km, TrustManager[] tm) throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, tm, null);
        return ctx;
    }
}
