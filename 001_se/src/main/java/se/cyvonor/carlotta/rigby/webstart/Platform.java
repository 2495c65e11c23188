/*
 * Two operating-system constants, MACOS and WINDOWS, with no other state.
 */
package se.cyvonor.carlotta.rigby.webstart;

public enum Platform {
	MACOS, WINDOWS
}
