package se.cyvonor.common.util;

import org.jdom2.Comment;
import org.jdom2.Element;
import org.jdom2.IllegalDataException;
import org.jdom2.Verifier;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class XmlTextUtil {

	/**
	 * Shared outputter: raw format leaves whitespace as it is, output is UTF-8, and escaping
	 * follows OwaspEscapeStrategy.
	 */
	public static final XMLOutputter XML_OUTPUTTER =
			new XMLOutputter(OwaspEscapeStrategy.wrap(Format.getRawFormat().setEncoding(Util.UTF8.name())));


	private XmlTextUtil() {
	}


	/**
	 * At least two lowercase hex digits: 0x7 gives "<0x07>" and 0xfffe gives "<0xfffe>".
	 */
	public static void escapeChar(StringBuilder tmp, char c) {
		tmp.append("<0x");
		if (c < 0x10) {
			tmp.append('0');
		}
		tmp.append(Integer.toHexString(c));
		tmp.append('>');
	}


	public static String makeValidXmlString(String s) {
		StringBuilder tmp = new StringBuilder();
		int max = s.length();
		// Whole code points are checked, so a valid supplementary character is kept.
		for (int i = 0; i < max; i += Character.charCount(s.codePointAt(i))) {
			int c = s.codePointAt(i);
			if (Verifier.isXMLCharacter(c)) {
				tmp.appendCodePoint(c);
			} else {
				escapeChar(tmp, (char) c);
			}
		}
		return tmp.toString();
	}


	public static String makeValidCommentString(String s) {
		// Each dash pair becomes two escapes, then a trailing dash is escaped too, e.g. "a--b-"
		// gives "a<0x2d><0x2d>b<0x2d>".
		s = makeValidXmlString(s).replaceAll("--", "<0x2d><0x2d>");
		if (s.endsWith("-")) {
			// a comment must not end with '-'
			StringBuilder buf = new StringBuilder();
			buf.append(s, 0, s.length() - 1);
			buf.append("<0x2d>");
			s = buf.toString();
		}
		return s;
	}


	/**
	 * Like {@link Element#addContent(String)} but replace invalid xml characters. Return original element to make it possible to use
	 * "builder" pattern.
	 */
	public static Element addText(Element e, String s) {
		if (s != null) {
			try {
				// Valid text is added unchanged. It is sanitized only after JDOM rejects it.
				e.addContent(s);
			} catch (IllegalDataException idEx) {
				e.addContent(makeValidXmlString(s));
			}
		}
		return e;
	}


	/**
	 * Like {@link Element#setText(java.lang.String)} but replace invalid xml characters. Return original element to make it possible to
	 * use "builder" pattern.
	 */
	public static Element setText(Element e, String s) {
		if (s != null) {
			try {
				e.setText(s);
			} catch (IllegalDataException idEx) {
				e.addContent(makeValidXmlString(s));
			}
		}
		return e;
	}


	/**
	 * Like {@link Comment#setText(java.lang.String)} with added quick fix in case of 'in-comment' occurrence of two '-' characters. Return
	 * original comment to make it possible to use "builder" pattern.
	 */
	public static Comment setText(Comment c, String s) {
		if (s != null) {
			try {
				c.setText(s);
			} catch (IllegalDataException idEx) {
				c.setText(makeValidCommentString(s));
			}
		}
		return c;
	}


	public static Comment comment(String s) {
		// The comment starts as a single space, which remains when s is null.
		return setText(new Comment(" "), s);
	}
}
