package se.cyvonor.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a key store of trusted certificates, builds TLS contexts that trust them, and turns a
 * handshake with an untrusted server into a question whether to trust its certificate.
 */
public class CertificateHelper {

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private static final Logger logger = LoggerFactory.getLogger(CertificateHelper.class);

    private final Function<Exception, ? extends RuntimeException> exceptionFactory;
    private KeyStore store;

    /**
     * @param exceptionFactory gives the unchecked exception that a failure is thrown as
     */
    public CertificateHelper(Function<Exception, ? extends RuntimeException> exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }

    /**
     * The exception factory's exception for ex.
     */
    protected RuntimeException wrap(Exception ex) {
        return exceptionFactory.apply(ex);
    }

    /**
     * Host of the URI, followed by ":port" when the URI names a port, e.g. "example.org:8443".
     */
    public static String composeHostName(URI uri) {
        if (uri.getPort() == -1) {
            return uri.getHost();
        }
        return String.format("%s:%d", uri.getHost(), uri.getPort());
    }

    /**
     * Starts a new empty store of the given type.
     */
    public void createNew(String type) {
        try {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(null, null);
            store = keyStore;
        } catch (IOException | GeneralSecurityException ex) {
            throw wrap(ex);
        }
    }

    /**
     * Loads the store from a file, which is only read.
     */
    public void loadFromReadOnly(Path path, char[] password) {
        try {
            store = KeyStore.getInstance(path.toFile(), password);
        } catch (IOException | GeneralSecurityException ex) {
            throw wrap(ex);
        }
    }

    public void setStore(KeyStore store) {
        this.store = store;
    }

    public KeyStore getStore() {
        return store;
    }

    public void setCertificate(String alias, X509Certificate certificate) {
        try {
            store.setCertificateEntry(alias, certificate);
        } catch (GeneralSecurityException ex) {
            throw wrap(ex);
        }
    }

    /**
     * @return the certificate stored under alias, or null when there is none
     */
    public X509Certificate getCertificate(String alias) {
        try {
            return (X509Certificate) store.getCertificate(alias);
        } catch (GeneralSecurityException ex) {
            throw wrap(ex);
        }
    }

    /**
     * A TLS context that trusts the certificates in the store.
     */
    public SSLContext newSSLContext() {
        try {
            final TrustManager[] trustManagers;
            if (store.size() == 0) {
                // PKIX refuses an empty set of trust anchors with a runtime error during the
                // handshake; a manager that trusts nothing fails it as an untrusted certificate.
                trustManagers = new TrustManager[] { new RefusingTrustManager() };
            } else {
                TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(store);
                trustManagers = trustManagerFactory.getTrustManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return sslContext;
        } catch (GeneralSecurityException ex) {
            throw wrap(ex);
        }
    }

    /**
     * When the handshake with the server of uri failed because its certificate is not trusted,
     * the user is asked whether to trust it; returning means the request may be tried again. Any
     * other failure, including one with a certificate that the store already holds, is thrown.
     */
    public void interceptError(URI uri, IOException ioEx) {
        if (!isUntrustedCertificate(ioEx)) {
            throw wrap(ioEx);
        }
        final X509Certificate certificate;
        final boolean known;
        try {
            certificate = readServerCertificate(uri);
            known = store.getCertificateAlias(certificate) != null;
        } catch (IOException | GeneralSecurityException ex) {
            ioEx.addSuppressed(ex);
            throw wrap(ioEx);
        }
        if (known) {
            // Trusted already, so the handshake failed for another reason.
            throw wrap(ioEx);
        }
        logger.info(String.format("server certificate of %s is not trusted: %s", uri,
            certificate.getSubjectX500Principal()));
        askUserForTrust(composeHostName(uri), certificate);
    }

    /**
     * Decides whether to trust cert for host; returning means it was accepted. With no one to
     * ask, it is refused.
     */
    protected void askUserForTrust(String host, X509Certificate cert) {
        throw wrap(new CertificateException(String.format("certificate for %s is not trusted: %s",
            host, cert.getSubjectX500Principal())));
    }

    private static boolean isUntrustedCertificate(IOException ioEx) {
        boolean handshake = false;
        boolean certificate = false;
        for (Throwable t = ioEx; t != null; t = t.getCause()) {
            handshake |= t instanceof SSLHandshakeException;
            certificate |= t instanceof CertificateException;
        }
        return handshake && certificate;
    }

    /**
     * Connects only to take the server's certificate; no data is sent.
     */
    private static X509Certificate readServerCertificate(URI uri)
        throws IOException, GeneralSecurityException {
        final String host = uri.getHost();
        final int port = uri.getPort() == -1 ? 443 : uri.getPort();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new AcceptingTrustManager() }, null);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MILLIS);
            try (SSLSocket sslSocket =
                (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, true)) {
                sslSocket.startHandshake();
                return (X509Certificate) sslSocket.getSession().getPeerCertificates()[0];
            }
        }
    }

    /**
     * Trusts any server; used only to read a server's certificate.
     */
    private static final class AcceptingTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Trusts no one; stands in for an empty store.
     */
    private static final class RefusingTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            throw new CertificateException("no trusted certificates");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            throw new CertificateException("no trusted certificates");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
