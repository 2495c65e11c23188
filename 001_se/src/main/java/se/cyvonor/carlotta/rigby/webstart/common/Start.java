/*
 * Holds the source URI of a start request and an optional disposition. fromDocument reads a
 * <carlotta-start> document, taking source from a child element and disposition from a root
 * attribute. write builds a <carlotta-start> element with the source child and hands it to
 * Util.writeToFile with the given path.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;

public class Start {
    
    public static final String CARLOTTA_START_ELEMENT = "carlotta-start";
    private final URI source;
    private final String disposition;

    /**
     * Disposition is left null.
     */
    public Start(URI source) {
        this(source, null);
    }
    
    public Start(URI source, String disposition) {
        this.source = source;
        this.disposition = disposition;
    }

    public String getDisposition() {
        return disposition;
    }

    public URI getSource() {
        return source;
    }
    
    public void write(Path p) {
        Element start = new Element(CARLOTTA_START_ELEMENT);
        Util.addChildText(start, "source", source);
        Util.writeToFile(start, p);
    }

    public static Start fromDocument(Document startDoc) {
        // Other root names throw LaunchException, while a missing <source> child gives a null
        // source instead of failing.
        Element rootElement = startDoc.getRootElement();
        Objects.requireNonNull(rootElement, "root element");
        if (!CARLOTTA_START_ELEMENT.equals(rootElement.getName())) {
            throw new LaunchException(
                    String.format("expected <%s> root element, was <%s>", CARLOTTA_START_ELEMENT, rootElement.getName()));
        }
        URI sourceUri = Optional.of("source")
                .map(rootElement::getChildText)
                .map(Util::stringToUri)
                .orElse(null);
        return new Start(sourceUri, rootElement.getAttributeValue("disposition"));
    }

    @Override
    public int hashCode() {
        // Equality and hash use only source, so two starts with the same source are equal whatever
        // their disposition.
        int hash = 3;
        hash = 11 * hash + Objects.hashCode(this.source);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Start other = (Start) obj;
        if (!Objects.equals(this.source, other.source)) {
            return false;
        }
        return true;
    }
    
}
