/*
 * Holds a line length, 60 by default, and an optional line limit for subclasses; each setter
 * returns instance() so chained calls keep the subclass type, as in PlainTextWrapper.
 */
package se.cyvonor.common.util;

public abstract class TextWrapper<T extends TextWrapper> {

	public static class TooManyLinesException extends Exception {

		TooManyLinesException() {
		}
	}

	private int lineLength = 60;


	public int getLineLength() {
		return lineLength;
	}


	public T setLineLength(int lineLength) {
		this.lineLength = lineLength;
		return instance();
	}


	protected abstract T instance();


	public Integer getMaxLines() {
		return maxLines;
	}


	public T setMaxLines(Integer maxLines) {

		this.maxLines = maxLines;
		return instance();
	}

	private Integer maxLines;

}
