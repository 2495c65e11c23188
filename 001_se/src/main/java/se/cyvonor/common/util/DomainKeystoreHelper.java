package se.cyvonor.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.DomainLoadStoreParameter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Composes a Java domain keystore (type DKS) out of several keystores, presented as one store.
 */
public class DomainKeystoreHelper {

    private final String domainName;
    private final Function<Exception, ? extends RuntimeException> exceptionFactory;
    /**
     * Keystore name to its clause in the domain configuration, in the order added.
     */
    private final Map<String, String> keystores = new LinkedHashMap<>();
    private final Map<String, KeyStore.ProtectionParameter> protectionParams = new LinkedHashMap<>();

    /**
     * @param domainName       name of the domain in the configuration
     * @param exceptionFactory gives the unchecked exception that a failure is thrown as
     */
    public DomainKeystoreHelper(String domainName,
                                Function<Exception, ? extends RuntimeException> exceptionFactory) {
        this.domainName = domainName;
        this.exceptionFactory = exceptionFactory;
    }

    /**
     * Adds a pkcs12 file as keystore name.
     */
    public void add(String name, URI uri, KeyStore.ProtectionParameter protection) {
        keystores.put(name,
            String.format("keystoreType=\"pkcs12\" keystoreURI=\"%s\"", uri.toASCIIString()));
        protectionParams.put(name, protection);
    }

    /**
     * Adds the Windows certificate stores of trusted roots and of the user's own certificates.
     */
    public void addWindowsKeystores() {
        addSystemKeystore("windowsroot", "Windows-ROOT");
        addSystemKeystore("windowsmy", "Windows-MY");
    }

    /**
     * Adds the macOS keychain.
     */
    public void addMacosKeystores() {
        addSystemKeystore("keychain", "KeychainStore");
    }

    /**
     * A system store counts only where this JDK provides its type; elsewhere, as on Linux, which
     * the launcher treats as Windows, only the added files count.
     */
    private void addSystemKeystore(String name, String type) {
        if (Security.getAlgorithms("KeyStore").contains(type.toUpperCase(Locale.ROOT))) {
            keystores.put(name, String.format("keystoreType=\"%s\"", type));
        }
    }

    /**
     * Hands the domain configuration to configWriter, which gives back where it can be read, and
     * loads the domain keystore from there. A domain without keystores gives an empty store.
     */
    public KeyStore create(Function<String, URI> configWriter)
        throws IOException, GeneralSecurityException {
        if (keystores.isEmpty()) {
            // The JDK refuses a domain with no keystore in it.
            KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
            empty.load(null, null);
            return empty;
        }
        final URI configUri = configWriter.apply(composeConfig());
        final URI domainUri;
        try {
            domainUri = new URI(configUri.getScheme(), configUri.getSchemeSpecificPart(), domainName);
        } catch (URISyntaxException usEx) {
            throw exceptionFactory.apply(usEx);
        }
        KeyStore keyStore = KeyStore.getInstance("DKS");
        keyStore.load(new DomainLoadStoreParameter(domainUri, protectionParams));
        return keyStore;
    }

    private String composeConfig() {
        final StringBuilder config = new StringBuilder();
        config.append(String.format("domain %s {%n", domainName));
        keystores.forEach((name, properties) ->
            config.append(String.format("    keystore %s %s;%n", name, properties)));
        config.append(String.format("};%n"));
        return config.toString();
    }
}
