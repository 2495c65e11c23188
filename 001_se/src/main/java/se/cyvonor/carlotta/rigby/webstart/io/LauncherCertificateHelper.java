/*
 * Builds a certificate store from a domain keystore made of the launcher's own truststore file,
 * when it exists and passes its tamper check, plus the macOS or Windows system keystores. When the
 * base class needs a decision about a host certificate, askUserForTrust builds a message, shows a
 * yes/no dialog on the JavaFX thread and blocks the caller until it closes. A yes adds the
 * certificate under a host-derived alias to the truststore file, and truststoreFor later reads it
 * back under that same alias. getInstance is the only way to create an instance, because the
 * constructor is private.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import com.evrania.fxalert.AlertBuilder;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.text.TextFlow;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.UntrustedHostException;
import se.cyvonor.carlotta.rigby.webstart.repos.ApplicationRepository;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;
import se.cyvonor.carlotta.rigby.webstart.ui.FlowBuilder;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;
import se.cyvonor.common.util.CertificateHelper;
import se.cyvonor.common.util.DomainKeystoreHelper;

public class LauncherCertificateHelper extends CertificateHelper {

    private static final String KEYSTORE_TYPE = "pkcs12";

    private static final char[] STARTA_CARLOTTA_TRUSTSTORE_PASSWORD = new char[] {
            'c', 'h', 'a', 'n', 'g', 'e', '-', 'm', 'e' };

    private LauncherCertificateHelper() {
        super(LaunchException::new);
    }

    /**
     * Lists the host, subject, issuer and validity window. The issuer line shows a self-signed
     * marker instead of the issuer name when subject and issuer are equal. The window uses the
     * "%1$tF %1$tT" pattern, which gives year-month-day and 24-hour time for both ends.
     */
    private TextFlow composeTrustMessageFlow(String host, X509Certificate cert) {
        boolean subjectEqualToIssuer = Objects.equals(cert.getSubjectX500Principal(),
                cert.getIssuerX500Principal());

        final FlowBuilder msg = new FlowBuilder().bold(
                String.format(Main.strings.certificateInvalidFormat.get(), host)).br().br().bold(
                        Main.strings.certificateSubject).text(cert.getSubjectX500Principal().toString()).br().bold(
                                Main.strings.certificateIssuer);
        if (subjectEqualToIssuer) {
            msg.italic(Main.strings.certificateSelfSigned);
        } else {
            msg.text(cert.getIssuerX500Principal().toString());
        }
        msg.br().bold(Main.strings.certificateValidBetween).text(
                String.format("%1$tF %1$tT - %2$tF %2$tT", cert.getNotBefore(), cert.getNotAfter())).br().br().text(
                        Main.strings.certificateTrustPrompt);

        return msg.build();
    }

    /**
     * synchronized lets only one trust prompt per instance run at a time. Callers must not be on
     * the JavaFX application thread: get would then wait for a task queued behind the very thread
     * that is blocked.
     */
    @Override
    protected synchronized void askUserForTrust(String host,
            X509Certificate cert) {

        final TextFlow msg = composeTrustMessageFlow(host, cert);

        final FutureTask<Boolean> futureTask = new FutureTask<>(() -> {
            showUI(host, msg, cert);
            // the purpose (hack) is to force a wait on the UI thread
            return true;
        });
        Platform.runLater(futureTask);

        try {
            futureTask.get();
        } catch (InterruptedException ex) {
            throw new LaunchException(ex);
        } catch (ExecutionException eEx) {
            // A LaunchException raised inside showUI is rethrown unchanged so callers keep its
            // exact type. Any other cause goes through the base class's wrap.
            if (eEx.getCause() instanceof LaunchException) {
                throw (LaunchException) eEx.getCause();
            }
            throw wrap(eEx);
        }
    }

    /**
     * For host "example.org" this gives "exception-for-example.org". Saving in showUI and lookup
     * in truststoreFor both call this, so the two must stay in step.
     */
    final String aliasFor(final String host) {
        return String.format("exception-for-%s", host);
    }

    private void showUI(final String host, TextFlow msg, final X509Certificate cert) {
        ButtonType yes = new ButtonType(Main.strings.yesOption.get(), ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType(Main.strings.noOption.get(), ButtonBar.ButtonData.NO);
        AlertBuilder alertBuilder = WebstartApplication.confirmAlert().withButtonTypes(no, yes);

        alertBuilder.getAlert().headerTextProperty().bind(
                Main.strings.invalidCertificate);

        TextFlow textFlow = new TextFlow();
        textFlow.getChildren().add(msg);
        alertBuilder.getAlert().getDialogPane().setContent(textFlow);

        // Closing the dialog without pressing a button leaves the result empty, which becomes null
        // and counts as a refusal below.
        ButtonType r = alertBuilder.showAndWait().orElse(null);

        if (!yes.equals(r)) {
            // This exception leaves the FutureTask and reaches askUserForTrust as the cause of an
            // ExecutionException.
            throw new UntrustedHostException(host);
        }

        final RepositoryItem startaCarlottaTrustStoreItem = RootRepository.gInstance.truststore();

        CertificateHelper startaCarlottaTruststore = new CertificateHelper(LaunchException::new);

        // If the file is missing or fails the tamper check, a new empty pkcs12 store is started.
        // The write below then replaces the file with a store holding only this certificate.
        if (startaCarlottaTrustStoreItem.existsAndIsUntamperedWith()) {
            startaCarlottaTruststore.loadFromReadOnly(startaCarlottaTrustStoreItem.toPath(),
                    STARTA_CARLOTTA_TRUSTSTORE_PASSWORD);
        } else {
            startaCarlottaTruststore.createNew(KEYSTORE_TYPE);
        }

        startaCarlottaTruststore.setCertificate(aliasFor(host), cert);

        RootRepository.gInstance.truststore().write(startaCarlottaTruststore.getStore(), STARTA_CARLOTTA_TRUSTSTORE_PASSWORD);
    }

    public KeyStore truststoreFor(URI uri) {
        CertificateHelper result = new CertificateHelper(LaunchException::new);
        result.createNew(KEYSTORE_TYPE);

        // A null uri, or a getCertificate result of null, empties the Optional, so the returned
        // store is then empty. Otherwise the saved certificate is stored under the fixed alias
        // "main-host".
        Optional.ofNullable(uri).map(CertificateHelper::composeHostName).map(this::aliasFor).map(this::getCertificate).ifPresent(
                (cert) -> result.setCertificate("main-host", cert));

        return result.getStore();
    }

    /**
     * Passed to DomainKeystoreHelper.create as a callback. It persists the generated configuration
     * text as UTF-8 and hands back the file's URI for loading.
     */
    private URI storeDksConfig(String config) {
        final RepositoryItem domainKeyStoreConfigItem = RootRepository.gInstance.domainKeyStoreConfig();
        domainKeyStoreConfigItem.writeUtf8(config);
        return domainKeyStoreConfigItem.toUri();
    }

    private void loadFromDks(DomainKeystoreHelper helper) {
        try {
            setStore(helper.create(this::storeDksConfig));
        } catch (IOException | GeneralSecurityException ex) {
            throw new LaunchException(ex);
        }
    }

    public static LauncherCertificateHelper getInstance() {
        DomainKeystoreHelper dksHelper = new DomainKeystoreHelper("StartaCarlotta", LaunchException::new);

        RepositoryItem truststoreItem = RootRepository.gInstance.truststore();
        // The private truststore is added only when it exists and is untampered, so on a first run
        // the domain keystore may hold only platform stores.
        if (truststoreItem.existsAndIsUntamperedWith()) {
            dksHelper.add("private", truststoreItem.toUri(),
                    new KeyStore.PasswordProtection(STARTA_CARLOTTA_TRUSTSTORE_PASSWORD));
        }

        switch (ApplicationRepository.getCurrentPlatform()) {
        case MACOS:
            dksHelper.addMacosKeystores();
            break;
        case WINDOWS:
            dksHelper.addWindowsKeystores();
            break;
        // Platforms other than macOS and Windows get no system keystores, only the private
        // truststore if it is present.
        default:
        }

        final LauncherCertificateHelper result = new LauncherCertificateHelper();
        result.loadFromDks(dksHelper);
        return result;
    }

}
