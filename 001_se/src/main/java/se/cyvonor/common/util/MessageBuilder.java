/*
 * Builds a list of JDOM nodes through chained calls that each add text or an HTML-like element,
 * then writes that list as markup or as plain text. Other builders can be nested through append or
 * center; their nodes are cloned, so the source stays unchanged. A builder made with a name is
 * inserted as one element of that name around its nodes. String text from append, elementText and
 * appendMessage goes through XmlTextUtil.addText, so invalid XML characters are replaced, and of
 * parses existing markup back into a builder.
 */
package se.cyvonor.common.util;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;

public class MessageBuilder {

	/**
	 * Tag name that wraps this builder's nodes when another builder appends it; null inserts the
	 * nodes bare.
	 */
	private final String name;
	private final List<Content> contentList;
	private PlainTextWrapper textWrapper;


	private MessageBuilder(String name, List<Content> contentList) {
		this.name = name;
		this.contentList = contentList;
	}


	public MessageBuilder() {
		this(null);
	}


	public MessageBuilder(String s) {
		this(s, new ArrayList<>());
	}


	public boolean isEmpty() {
		return contentList.isEmpty();
	}


	private List<Content> getContentList() {
		if (name != null) {
			// Clones are needed because a node can belong to one parent only, so the new element
			// must not take this builder's own nodes.
			return Collections.singletonList(new Element(name).addContent(contentList.stream().map(Content::clone).collect(Collectors.toList())));
		} else {
			return contentList;
		}
	}


	public MessageBuilder append(String s) {
		if (!Util.isEmpty(s)) {
			// The throwaway element lets addText replace invalid XML characters; cloneContent then
			// yields detached copies that can join this list.
			Element dummy = XmlTextUtil.addText(new Element("x"), s);
			contentList.addAll(dummy.cloneContent());
		}
		return this;
	}


	public MessageBuilder append(MessageBuilder... builders) {
		// Each node is cloned, so the given builders keep their nodes and may be appended again,
		// even to several builders.
		Stream.of(builders)
				.map(MessageBuilder::getContentList)
				.flatMap(Collection::stream)
				.map(Content::clone)
				.forEach(contentList::add);
		return this;
	}


	private PlainTextWrapper getTextWrapper() {
		if (textWrapper == null) {
			// Created on first use and reused by later appendMessage calls.
			textWrapper = new PlainTextWrapper().setLineLength(100).setMaxLines(20);
		}
		return textWrapper;
	}


	public MessageBuilder appendMessage(Throwable t) {
		// Nothing is added for a null throwable or a null message; otherwise the trimmed message
		// is broken into lines of about 100 characters and cut to 20 lines before going into a
		// bordered pre block.
		Optional.ofNullable(t).map(Throwable::getMessage).map(String::trim).map(getTextWrapper()::wrap).ifPresent(s -> {
			Element pre = XmlTextUtil.addText(new Element("pre"), s);
			contentList.add(new Element("div").setAttribute("style", "background-color:white; font-size: 11pt; border: 1px solid black;")
					.addContent(pre));
		});
		return this;
	}


	public MessageBuilder elementText(String elementName, String s) {
		contentList.add(XmlTextUtil.addText(new Element(elementName), s));
		return this;
	}


	public MessageBuilder ul(Collection<String> items) {
		// A null collection adds nothing; an empty one, or one with only null or blank items,
		// still adds an empty ul.
		if (items == null) {
			return this;
		}
		Element ul = new Element("ul");
		contentList.add(ul);
		items.stream().filter(Objects::nonNull).filter(s -> !s.isBlank()).map(item -> new Element("li").addContent(item)).forEach(ul::addContent);
		return this;
	}


	public MessageBuilder i(String s) {
		return elementText("i", s);
	}


	public MessageBuilder b(String s) {
		return elementText("b", s);
	}


	public MessageBuilder em(String s) {
		return elementText("em", s);
	}


	public MessageBuilder pre(String s) {
		return elementText("pre", s);
	}


	public MessageBuilder colorAndSize(String s, String color, int size) {
		contentList.add(new Element("font").setAttribute("color", color).setAttribute("size", String.valueOf(size)).addContent(new Text(s)));
		return this;
	}


	public MessageBuilder color(String s, String color) {
		contentList.add(new Element("font").setAttribute("color", color).addContent(new Text(s)));
		return this;
	}


	public MessageBuilder red(String s) {
		return color(s, "red");
	}


	public MessageBuilder hr() {
		contentList.add(new Element("font").setAttribute("color", "gray").addContent(new Element("hr")));
		return this;
	}


	public MessageBuilder br() {
		contentList.add(new Element("br"));
		return this;
	}


	public MessageBuilder img(URL src) {
		// src must not be null, since toString is called on it.
		contentList.add(new Element("img").setAttribute("src", src.toString()));
		return this;
	}


	public MessageBuilder center(MessageBuilder centered) {
		// As in append, the centered builder's nodes are cloned, so it stays unchanged and can be
		// centered again.
		contentList.add(new Element("center").addContent(centered.contentList.stream().map(Content::clone).collect(Collectors.toList())));
		return this;
	}


	@Override
	public String toString() {
		// Only this builder's own nodes are written, without the wrapping element a name adds;
		// text is escaped per OwaspEscapeStrategy.
		return XmlTextUtil.XML_OUTPUTTER.outputString(contentList);
	}


	public String toHtml() {
		// Only an opening html tag is prefixed; no closing tag is added.
		return String.format("<html>%s", toString());
	}


	public String toNobrHtml() {
		return String.format("<html><nobr>%s</nobr>", toString());
	}


	private static void asPlainText(List<Content> contentList, StringBuilder buf) {
		contentList.stream().forEach(subContent -> asPlainText(subContent, buf));
	}


	private static void asPlainText(Content c, StringBuilder buf) {
		// Only Element and Text nodes count; CDATA, comments and other content add nothing, and br
		// or hr add no line break. For example, append("a").b("c") gives "ac".
		switch (c.getCType()) {
			// Child nodes are walked depth first; element tags themselves add no characters.
			case Element -> asPlainText(((Element) c).getContent(), buf);
			case Text -> buf.append(((Text) c).getText());
		}
	}


	public String toPlainText() {
		StringBuilder buf = new StringBuilder();
		asPlainText(contentList, buf);
		return buf.toString();
	}


	public static MessageBuilder of(String html) {
		// A null input returns null.
		if (html == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// Missing html tags are added on each side separately, so "x<b>y</b>" becomes
		// "<html>x<b>y</b></html>".
		if (!html.startsWith("<html>")) {
			buf.append("<html>");
		}
		buf.append(html);
		if (!html.endsWith("</html>")) {
			buf.append("</html>");
		}
		try {
			// no external entities or DTDs are resolved from the given text
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Text that does not parse as well-formed XML, such as "<br>" without a closing tag,
			// throws and reaches the catch.
			Document d = builder.build(new StringReader(buf.toString()));
			// The builder holds a detached copy of the parsed document's top-level content, which is
			// the html root element, so that more content can be added beside it.
			return new MessageBuilder(null, d.cloneContent());
		} catch (Exception ex) {
			// Not XML: kept as text (the one-argument constructor would take it as an element name).
			return new MessageBuilder().append(html);
		}
	}
}
