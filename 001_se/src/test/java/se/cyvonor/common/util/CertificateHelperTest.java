/*
 * Exercises CertificateHelper and DomainKeystoreHelper against a real HTTPS server on loopback,
 * whose key pair keytool generates once per class into a temporary PKCS12 store. The static setup
 * shares the server, its URI and its certificate with every test. getWithRetry behaves like a
 * download: after a failed request it hands the exception to interceptError and then retries with
 * a freshly built SSLContext. AcceptingHelper records each host it is asked about and stores the
 * presented certificate under a per-host alias, so the retry trusts the server; the other tests
 * check failures thrown without asking and keystores merged into a domain keystore.
 */
package se.cyvonor.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Job 16: a server with an untrusted (self-signed) certificate leads to a question; an accepted
 * certificate makes the retry succeed and is not asked about again; the base class refuses.
 */
class CertificateHelperTest {

    /**
     * Used for the KeyStore load and the key manager, so it must match the -storepass and -keypass
     * given to keytool.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    /**
     * JUnit creates this static directory before startServer runs and removes it after the class,
     * so the generated stores and the domain configuration exist only for this class.
     */
    @TempDir
    static Path dir;
    private static HttpsServer server;
    private static URI uri;
    /**
     * Kept so tests can compare what a helper stored with the certificate the server really
     * presents.
     */
    private static X509Certificate serverCertificate;

    @BeforeAll
    static void startServer() throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // inheritIO shows keytool's output in the test log; a non-zero exit stops the class before
        // a server is created.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance(store.toFile(), PASSWORD);
        serverCertificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate; null trust managers
        // and random source fall back to the defaults.
        sslContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the OS pick a free loopback port; 5 is the connection backlog.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // Every path answers 200 with the 5-byte body hello, and the length given to
        // sendResponseHeaders must equal the bytes written.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("hello".getBytes());
            }
        });
        server.start();
        // The literal IP matches the certificate's SAN, and the root context serves the /app path.
        uri = URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/app");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the IOException that a request with the given context fails with; if the request
     * succeeds, the test fails instead.
     */
    private static IOException failedRequest(SSLContext sslContext) throws Exception {
        try {
            get(sslContext);
        } catch (IOException ioEx) {
            return ioEx;
        }
        throw new AssertionError("request succeeded");
    }

    private static String get(SSLContext sslContext) throws Exception {
        // A new client per call means each request uses exactly the given SSLContext and never
        // reuses a connection opened under another context.
        HttpClient client = HttpClient.newBuilder().sslContext(sslContext).build();
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** As the launcher's download does: on failure let the helper intercept, then try once more. */
    private static String getWithRetry(CertificateHelper helper) throws Exception {
        try {
            return get(helper.newSSLContext());
        } catch (IOException ioEx) {
            // If interceptError returns without throwing, there is exactly one retry, and it uses
            // a new context that must include whatever the helper stored meanwhile.
            helper.interceptError(uri, ioEx);
            return get(helper.newSSLContext());
        }
    }

    private static class AcceptingHelper extends CertificateHelper {
        final List<String> asked = new ArrayList<>();

        AcceptingHelper() {
            // The factory turns a refusal cause into the thrown exception, so tests catch
            // IllegalStateException and inspect its cause.
            super(IllegalStateException::new);
            // Starts from a new empty pkcs12 store, so nothing is trusted until askUserForTrust
            // adds a certificate.
            createNew("pkcs12");
        }

        @Override
        protected void askUserForTrust(String host, X509Certificate cert) {
            asked.add(host);
            setCertificate("exception-for-" + host, cert);
        }
    }

    @Test
    void acceptedCertificateMakesRetrySucceedAndIsNotAskedAgain() throws Exception {
        AcceptingHelper helper = new AcceptingHelper();
        // The first attempt fails, the helper asks once, and the retry returns hello.
        assertEquals("hello", getWithRetry(helper));
        assertEquals(List.of(CertificateHelper.composeHostName(uri)), helper.asked);
        assertEquals("127.0.0.1:" + uri.getPort(), helper.asked.get(0));
        assertEquals(serverCertificate, helper.getCertificate("exception-for-" + helper.asked.get(0)));
        // This call succeeds on its first attempt because the stored certificate is now trusted,
        // so nothing is asked again.
        assertEquals("hello", getWithRetry(helper));
        assertEquals(1, helper.asked.size());
        assertEquals("example.org", CertificateHelper.composeHostName(URI.create("https://example.org/x")));
    }

    @Test
    void baseClassRefuses() {
        // Without an override of askUserForTrust the helper refuses: the thrown exception's cause
        // is a CertificateException whose message names host and port.
        CertificateHelper helper = new CertificateHelper(IllegalStateException::new);
        helper.createNew("pkcs12");
        IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> getWithRetry(helper));
        assertInstanceOf(CertificateException.class, refusal.getCause());
        assertTrue(refusal.getCause().getMessage().contains("127.0.0.1:" + uri.getPort()), refusal.getCause().getMessage());
    }

    @Test
    void failureWithKnownCertificateOrWithoutCertificateIsThrownWithoutAsking() throws Exception {
        AcceptingHelper helper = new AcceptingHelper();
        // The helper's store already trusts the server certificate before any failure is handed to
        // it.
        helper.setCertificate("known", serverCertificate);
        // A handshake that fails although the store trusts the certificate (here: a client that
        // trusts nothing) is not a question for the user.
        IOException handshakeFailure = failedRequest(new CertificateHelper(IllegalStateException::new) {
            {
                createNew("pkcs12");
            }
        }.newSSLContext());
        // The anonymous helper above has an empty store, so its client trusts nothing and the
        // handshake fails. Handed that failure, this helper wraps it and rethrows it rather than
        // asking.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> helper.interceptError(uri, handshakeFailure));
        assertEquals(handshakeFailure, thrown.getCause());
        // An IOException unrelated to certificates is likewise wrapped and rethrown.
        IOException other = new IOException("connection reset");
        assertEquals(other, assertThrows(IllegalStateException.class, () -> helper.interceptError(uri, other)).getCause());
        assertTrue(helper.asked.isEmpty());
    }

    @Test
    void domainKeystoreIsEmptyWithoutStoresAndHoldsAddedStore() throws Exception {
        DomainKeystoreHelper empty = new DomainKeystoreHelper("Test", IllegalStateException::new);
        // On an OS without Windows stores (the launcher treats it as Windows) nothing is added.
        empty.addWindowsKeystores();
        // With no store added, create returns an empty keystore without calling the configuration
        // callback, which would fail the test.
        assertEquals(0, empty.create(config -> {
            throw new AssertionError("no configuration for an empty domain");
        }).size());

        KeyStore truststore = KeyStore.getInstance("pkcs12");
        // load(null, null) initialises an empty in-memory store, which must happen before entries
        // can be set.
        truststore.load(null, null);
        truststore.setCertificateEntry("exception-for-host", serverCertificate);
        Path file = dir.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            truststore.store(out, PASSWORD);
        }
        DomainKeystoreHelper domain = new DomainKeystoreHelper("Test", IllegalStateException::new);
        // The store file is added by URI with the same password it was stored with.
        domain.add("private", file.toUri(), new KeyStore.PasswordProtection(PASSWORD));
        Path config = dir.resolve("domain.cfg");
        // create passes the configuration text to the callback, which writes it to domain.cfg and
        // returns its URI. The IOException is wrapped because the callback cannot throw it.
        KeyStore combined = domain.create(text -> {
            try {
                return Files.writeString(config, text).toUri();
            } catch (IOException ioEx) {
                throw new IllegalStateException(ioEx);
            }
        });
        // A non-null alias means some entry of the combined keystore holds the server certificate.
        assertNotNull(combined.getCertificateAlias(serverCertificate));
    }
}
