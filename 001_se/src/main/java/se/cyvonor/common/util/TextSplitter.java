package se.cyvonor.common.util;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The buffer and matcher keep state, so the static split builds a fresh instance for each call.
 */
public class TextSplitter {

	private final StringBuilder buf = new StringBuilder();
	private final Matcher m = Pattern.compile("\\s+").matcher("");

	private final int lineLength;
	private final Consumer<String> consumer;


	private TextSplitter(int lineLength, Consumer<String> consumer) {
		this.lineLength = lineLength;
		this.consumer = consumer;
	}


	public int getLineLength() {
		return lineLength;
	}


	private void flush() {
		if (buf.length() > 0) { // throw away empty lines and reset buffer at the
			// same time
			consumer.accept(buf.toString());
			buf.setLength(0);
		}
	}


	private void append(String word) {
		// A word longer than lineLength is never cut. With length 5, "ab cdefgh" gives "ab" and
		// then "cdefgh".
		// The blank between words counts towards the line length.
		if (buf.length() + 1 + word.length() > lineLength) {
			flush();
		} else if (buf.length() > 0) {
			buf.append(' ');
		}
		buf.append(word);
	}


	public void split(String s) {
		m.reset(s);
		buf.setLength(0);
		int from = 0;
		while (m.find()) {
			int to = m.start();
			String part = s.substring(from, to); // empty string if from == to,
			// but that's ok
			append(part);
			// The whole whitespace run is checked, so "a \r\n b" and "a\nb" both end the line
			// after "a".
			if (m.group().indexOf('\n') != -1 || m.group().indexOf('\r') != -1) { // a newline
				// ends the current line
				flush();
			}
			from = m.end();
		}
		if (from < s.length()) { // remaining part of string
			append(s.substring(from));
		}
		flush(); // output the last line
	}


	/**
	 * Splits string at whitespace plus removes any duplicate spaces. Also
	 * removes any combination of whitespace + newlines. Works with both CRLF
	 * newlines and just LF newlines. Passes every line, without line
	 * terminator, to the consumer.
	 *
	 */
	public static void split(String s, int lineLength, Consumer<String> lineConsumer) {
		new TextSplitter(lineLength, lineConsumer).split(s);
	}
}
