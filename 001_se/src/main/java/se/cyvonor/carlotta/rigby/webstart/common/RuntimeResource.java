/*
 * Adds an optional executable attribute to a resource and carries it through parsing, writing and
 * equality. When read from XML, the type is the element's name; when built from values, the type
 * is always runtime.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.net.URI;
import java.util.Objects;
import java.util.Set;

import org.jdom2.Element;

public class RuntimeResource extends Resource {

    private static final String EXECUTABLE_ATTRIBUTE = "executable";
    private final String executable;

    public RuntimeResource(Element e) {
        super(e);
        // A missing attribute leaves executable null, and toElement then omits it, so an absent
        // attribute stays absent after a round trip.
        this.executable = e.getAttributeValue(EXECUTABLE_ATTRIBUTE);
    }

    public RuntimeResource(URI uri, byte[] signature, Set<String> platforms, String executable) {
        super(uri, signature, "runtime", platforms);
        this.executable = executable;
    }
    
    public String getExecutable() {
        return executable;
    }

    @Override
    public Element toElement(String name) {
        Element e = super.toElement(name);
        if (executable != null) {
            e.setAttribute(EXECUTABLE_ATTRIBUTE, executable);
        }
        return e;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 73 * hash + Objects.hashCode(this.executable);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals has already checked the class, so the cast holds; executable is compared on
        // top of uri, signature and platforms.
        if (!super.equals(obj)) {
            return false;
        }
        final RuntimeResource other = (RuntimeResource) obj;
        if (!Objects.equals(this.executable, other.executable)) {
            return false;
        }
        return true;
    }
    
    public static RuntimeResource fromElement(Element e) {
        if (e == null) {
            return null;
        }
        return new RuntimeResource(e);
    }
}
