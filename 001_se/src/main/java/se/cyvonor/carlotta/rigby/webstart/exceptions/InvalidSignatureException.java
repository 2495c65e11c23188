/*
 * Signature mismatch for a downloaded resource; the message is the resource name.
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

public class InvalidSignatureException extends VerificationException {

	public InvalidSignatureException(String resourceName) {
		super(resourceName);
	}
}
