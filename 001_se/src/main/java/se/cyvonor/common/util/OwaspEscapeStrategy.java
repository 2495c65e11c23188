/*
 * Escape strategy that always escapes &, <, >, double and single quote and slash, and defers every
 * other character to the wrapped strategy; wrap installs it on a Format and returns that Format.
 */
package se.cyvonor.common.util;

import org.jdom2.output.EscapeStrategy;
import org.jdom2.output.Format;

public final class OwaspEscapeStrategy implements EscapeStrategy {

	private final EscapeStrategy defaultEscapeStrategy;


	public OwaspEscapeStrategy(EscapeStrategy defaultEscapeStrategy) {
		this.defaultEscapeStrategy = defaultEscapeStrategy;
	}


	@Override
	public boolean shouldEscape(final char ch) {
		switch (ch) {
			case '&':
			case '<':
			case '>':
			case '"':
			case '\'':
			case '/':
				return true;
			default:
				return defaultEscapeStrategy.shouldEscape(ch);
		}
	}


	public static Format wrap(Format format) {
		return format.setEscapeStrategy(new OwaspEscapeStrategy(format.getEscapeStrategy()));
	}
}
