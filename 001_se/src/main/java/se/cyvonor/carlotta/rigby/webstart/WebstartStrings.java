/*
 * Holds the launcher's user-facing texts as JavaFX StringBindings, each built by I18N.of from an
 * English text followed by a Swedish one. Every text is exposed both as a public final field and
 * through a same-named accessor that returns that field, so all callers share one binding per
 * text. Texts whose names end in Fmt hold a placeholder the caller must fill.
 * certificateInvalidFormat uses %s, while the report texts use {}, so each must be filled with the
 * substitution style that matches its placeholder.
 */
package se.cyvonor.carlotta.rigby.webstart;

import javafx.beans.binding.StringBinding;

public class WebstartStrings {
    /**
     * The %s takes the name the certificate belongs to; String.format-style substitution fills it,
     * and the Swedish text keeps the same single placeholder.
     */
    public final StringBinding certificateInvalidFormat = I18N.of(
            "The certificate for %s is invalid!",
            "Certifikatet för %s är ogiltigt!");

    /**
     * Both language versions end in a space, so a value can be appended directly; the same holds
     * for the Subject and Valid labels.
     */
    public final StringBinding certificateIssuer = I18N.of(
            "Issuer: ",
            "Utfärdare: ");

    /**
     * A full sentence with no placeholder, usable as it stands.
     */
    public final StringBinding certificateNotTrusted = I18N.of(
            "The certificate is not trusted.",
            "Certifikatet är inte betrott.");

    /**
     * A lower-case word without punctuation, unlike the full sentences around it.
     */
    public final StringBinding certificateSelfSigned = I18N.of(
            "self-signed",
            "självsignerat");

    public final StringBinding certificateSubject = I18N.of(
            "Subject: ",
            "Subjekt: ");

    /**
     * Phrased as a yes/no question; yesOption and noOption hold the Yes and No texts in both
     * languages.
     */
    public final StringBinding certificateTrustPrompt = I18N.of(
            "Do you want to trust this certificate anyway?",
            "Vill du lita på det här certifikatet ändå?");

    /**
     * A label only; the validity period itself is not part of the binding.
     */
    public final StringBinding certificateValidBetween = I18N.of(
            "Valid: ",
            "Giltighetstid: ");

    /**
     * Neither this alert header nor the alert title below takes a placeholder.
     */
    public final StringBinding exceptionAlertHeader = I18N.of(
            "Detailed error information:",
            "Detaljerad felinformation:");

    public final StringBinding exceptionAlertTitle = I18N.of(
            "An unexpected error occurred",
            "Ett oväntat fel uppstod");

    public final StringBinding invalidCertificate = I18N.of(
            "Invalid certificate!",
            "Ogiltigt certifikat!");

    /**
     * The bullet character and the Swedish letters are part of the literals, so the source must be
     * compiled with an encoding that keeps them; the program name also differs between the two
     * languages.
     */
    public final StringBinding logWindowTitle = I18N.of(
            "CarlottaStarter • Log Window",
            "StartaCarlotta • Loggfönster");

    public final StringBinding mainWindowTitle = I18N.of(
            "CarlottaStarter",
            "StartaCarlotta");

    public final StringBinding noOption = I18N.of(
            "No",
            "Nej");

    /**
     * The single {} marks where the unreachable target is inserted, in both languages.
     */
    public final StringBinding reportConnectionProblemFmt = I18N.of(
            "Can't establish connection to {}!",
            "Kan inte upprätta förbindelse med {}!");

    /**
     * A header text with no placeholder, unlike the Fmt text above it.
     */
    public final StringBinding reportConnectionProblemHeader = I18N.of(
            "Connection problem",
            "Anslutningsproblem");

    /**
     * The {} takes the application's name, while the matching header names CarlottaRuntime
     * directly in both languages.
     */
    public final StringBinding reportInstallationProblemFmt = I18N.of(
            "The {} application is not installed.",
            "Applikationen {} är inte installerad.");

    public final StringBinding reportInstallationProblemHeader = I18N.of(
            "Missing CarlottaRuntime application",
            "CarlottaRuntime-applikation saknas");

    /**
     * Uses {} like the other report texts, not %s.
     */
    public final StringBinding reportResourceProblemFmt = I18N.of(
            "Failed to download the resource {}.",
            "Kan inte hämta resursen {}.");

    public final StringBinding reportResourceVerificationProblemFmt = I18N.of(
            "The signature for the resource {} is invalid.",
            "Signaturen för resursen {} är ogiltig.");

    /**
     * The header for the signature message above; it has no placeholder.
     */
    public final StringBinding reportResourceVerificationProblemHeader = I18N.of(
            "Validation problem",
            "Valideringsproblem");

    /**
     * The same wording as reportConnectionProblemFmt with "secure" added, also with one {}.
     */
    public final StringBinding reportSecureConnectionProblemFmt = I18N.of(
            "Can't establish secure connection to {}!",
            "Kan inte upprätta säker förbindelse med {}!");

    /**
     * A header without a placeholder; no Fmt text in this class carries the Start name.
     */
    public final StringBinding reportStartProblemHeader = I18N.of(
            "Startup problem",
            "Startproblem");

    /**
     * The counterpart of noOption, with the English text first and the Swedish one second.
     */
    public final StringBinding yesOption = I18N.of(
            "Yes",
            "Ja");

    /**
     * The certificate for %s is invalid!
     */
    public final StringBinding certificateInvalidFormat() {return certificateInvalidFormat; }

    /**
     * "Issuer: "
     */
    public final StringBinding certificateIssuer() {return certificateIssuer; }

    /**
     * "The certificate is not trusted."
     */
    public final StringBinding certificateNotTrusted() {return certificateNotTrusted; }

    /**
     * "self-signed"
     */
    public final StringBinding certificateSelfSigned() {return certificateSelfSigned; }

    /**
     * "Subject: "
     */
    public final StringBinding certificateSubject() {return certificateSubject; }

    /**
     * "Do you want to trust this certificate anyway?"
     */
    public final StringBinding certificateTrustPrompt() {return certificateTrustPrompt; }

    /**
     * "Valid: "
     */
    public final StringBinding certificateValidBetween() {return certificateValidBetween; }

    /**
     * "Detailed error information:"
     */
    public final StringBinding exceptionAlertHeader() {return exceptionAlertHeader; }

    /**
     * "An unexpected error occurred"
     */
    public final StringBinding exceptionAlertTitle() {return exceptionAlertTitle; }

    /**
     * "Invalid certificate!"
     */
    public final StringBinding invalidCertificate() {return invalidCertificate; }

    /**
     * "CarlottaStarter • Log Window"
     * The title for the log window.
     */
    public final StringBinding logWindowTitle() {return logWindowTitle; }

    /**
     * "CarlottaStarter"
     * The title for the main window.
     */
    public final StringBinding mainWindowTitle() {return mainWindowTitle; }

    /**
     * "No"
     */
    public final StringBinding noOption() {return noOption; }

    /**
     * "Can't establish connection to {}!"
     */
    public final StringBinding reportConnectionProblemFmt() {return reportConnectionProblemFmt; }

    /**
     * "Connection problem"
     */
    public final StringBinding reportConnectionProblemHeader() {return reportConnectionProblemHeader; }

    /**
     * "The {} application is not installed."
     */
    public final StringBinding reportInstallationProblemFmt() {return reportInstallationProblemFmt; }

    /**
     * "Missing CarlottaRuntime application"
     */
    public final StringBinding reportInstallationProblemHeader() {return reportInstallationProblemHeader; }

    /**
     * "Failed to download the resource {}."
     */
    public final StringBinding reportResourceProblemFmt() {return reportResourceProblemFmt; }

    /**
     * "The signature for the resource {} is invalid."
     */
    public final StringBinding reportResourceVerificationProblemFmt() {return reportResourceVerificationProblemFmt; }

    /**
     * "Validation problem"
     */
    public final StringBinding reportResourceVerificationProblemHeader() {return reportResourceVerificationProblemHeader; }

    /**
     * "Can't establish secure connection to {}!"
     */
    public final StringBinding reportSecureConnectionProblemFmt() {return reportSecureConnectionProblemFmt; }

    /**
     * "Startup problem"
     */
    public final StringBinding reportStartProblemHeader() {return reportStartProblemHeader; }

    /**
     * "Yes"
     */
    public final StringBinding yesOption() {return yesOption; }
}
