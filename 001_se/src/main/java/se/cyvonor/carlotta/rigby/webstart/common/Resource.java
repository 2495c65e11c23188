/*
 * Describes a downloadable resource: a uri, an optional signature stored Base64-encoded in XML, an
 * optional set of platforms taken from a comma-separated attribute, and a type taken from the
 * element name. It reads itself from an element, writes itself back with toElement, and resolve
 * rewrites its uri in place against a base.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

public class Resource {
    
    /**
     * Not final because resolve replaces it.
     */
    private URI uri;
    private final byte[] signature;
    private final Set<String> platforms;
    private final String type;
    
    public Resource(Element e) {
        // A missing <signature> child leaves the signature null. Text that is present is
        // Base64-decoded, and text that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        this(Util.getUri(e, "uri"),
             Optional.of("signature")
                     .map(e::getChildText)
                     .map(Base64.getDecoder()::decode)
                     .orElse(null),
             e.getName(),
             commaSeparatedStringToSet(e.getAttributeValue("platform")));
    }

    /**
     * Splits on commas into a sorted set, so "windows,linux" gives {linux, windows}. A null
     * attribute gives null rather than an empty set, so toElement then writes no platform
     * attribute.
     */
    private static Set<String> commaSeparatedStringToSet(String commaSeparatedString) {
        Set<String> platforms = Optional.ofNullable(commaSeparatedString)
                .map(values -> values.split(","))
                .map(Stream::of)
                .orElseGet(Stream::empty)
                .collect(Collectors.toCollection(TreeSet::new));
        return platforms.isEmpty() ? null : platforms;
    }
    
    public Resource(URI uri, byte[] signature, String type, Set<String> platforms) {
        this.uri = uri;
        this.type = type;
        this.platforms = platforms;
        this.signature = signature;
    }

    public Set<String> getPlatforms() {
        return platforms;
    }

    public URI getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }
    
    public void resolve(URI baseUri) {
        // Both URIs must be present. URI.resolve returns an absolute uri unchanged, so resolving
        // twice against the same base changes nothing.
        Objects.requireNonNull(baseUri);
        Objects.requireNonNull(uri, "can't resolve resource without uri");
        uri = baseUri.resolve(uri);
    }
    
    public byte[] getSignature() {
        return signature;
    }
    
    public Element toElement(String name) {
        Element e = new Element(name);
        // Platforms are joined in the set's iteration order, so a set read from XML is written
        // sorted, for example linux,windows.
        Optional.ofNullable(platforms).map(Collection::stream)
                .ifPresent(platformStream -> {
                    e.setAttribute("platform", platformStream.collect(Collectors.joining(",")));
                });
        if (uri != null) {
            e.addContent(new Element("uri").addContent(uri.toString()));
        }
        if (signature != null) {
            e.addContent(new Element("signature").addContent(Base64.getEncoder().encodeToString(signature)));
        }
        return e;
    }

    @Override
    public int hashCode() {
        // The signature is hashed by content through Arrays.hashCode, which matches Arrays.equals
        // in equals; type is part of neither.
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.uri);
        hash = 47 * hash + Arrays.hashCode(this.signature);
        hash = 47 * hash + Objects.hashCode(this.platforms);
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
        final Resource other = (Resource) obj;
        if (!Objects.equals(this.uri, other.uri)) {
            return false;
        }
        if (!Arrays.equals(this.signature, other.signature)) {
            return false;
        }
        if (!Objects.equals(this.platforms, other.platforms)) {
            return false;
        }
        return true;
    }
    
    public static Resource fromElement(Element e) {
        if (e == null) {
            return null;
        }
        return new Resource(e);
    }
}
