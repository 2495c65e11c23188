/*
 * Breaks text at whitespace into lines of about getLineLength characters using TextSplitter, keeps
 * only the first getMaxLines lines, or all when that is null, and joins them with newlines.
 */
package se.cyvonor.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PlainTextWrapper extends TextWrapper<PlainTextWrapper> {


	@Override
	protected PlainTextWrapper instance() {
		return this;
	}


	public String wrap(String s) {
		List<String> lines = new ArrayList<>();
		TextSplitter.split(s, getLineLength(), lines::add);
		return lines.stream().limit(Util.nvl(getMaxLines(), Integer.MAX_VALUE)).collect(Collectors.joining("\n"));
	}
}
