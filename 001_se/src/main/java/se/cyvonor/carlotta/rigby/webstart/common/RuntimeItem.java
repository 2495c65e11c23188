/*
 * Represents one node in a tree of runtime items, each with a name, a signature kept as plain
 * text, an executable flag and child items. The element constructor reads nested <items>/<item>
 * elements recursively, so the tree depth follows the XML. toElement writes the same shape back,
 * recursing through the children. Equality and hash cover the whole subtree.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class RuntimeItem {
    
    public static final String RUNTIME_ITEM_ELEMENT = "item";
    /**
     * Same name as the <items> wrapper used by CarlottaRuntimeResource, so top-level and nested
     * items share one layout.
     */
    public static final String RUNTIME_CHILDREN_ELEMENT = "items";
    private final String name;
    private final String signature;
    /**
     * Boxed so that an item built directly can leave it null, in which case toElement writes no
     * executable attribute.
     */
    private final Boolean executable;
    private final List<RuntimeItem> children = new ArrayList<>();

    public RuntimeItem(Element e) {
        // A missing executable attribute reads as false, and Boolean.valueOf is true only for
        // "true" in any case, so "yes" also gives false. Items read from XML therefore always
        // write executable back, for example as executable="false".
        this(e.getChildText("name"),
             e.getChildText("signature"),
             Optional.of("executable")
                    .map(e::getAttributeValue)
                    .map(Boolean::valueOf)
                    .orElse(false));
        // Each child <item> is parsed by this same constructor, so a whole subtree is built here;
        // a missing <items> child leaves no children.
        Optional.of(RUNTIME_CHILDREN_ELEMENT)
                .map(e::getChild)
                .map(childrenElement -> childrenElement.getChildren(RUNTIME_ITEM_ELEMENT))
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(RuntimeItem::new)
                .forEach(children::add);
    }

    public RuntimeItem(String name, String signature, Boolean executable) {
        this.name = name;
        this.signature = signature;
        this.executable = executable;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public Boolean getExecutable() {
        return executable;
    }

    public void addChild(RuntimeItem child) {
        // Rejects null with NullPointerException, so toElement and equals never meet a null child.
        children.add(Objects.requireNonNull(child));
    }

    public List<RuntimeItem> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public Element toElement() {
        Element e = new Element(RUNTIME_ITEM_ELEMENT);
        Optional.ofNullable(executable)
                .map(Object::toString)
                .map(s -> new Attribute("executable", s))
                .ifPresent(e::setAttribute);
        Optional.ofNullable(name)
                .map(s -> new Element("name").addContent(s))
                .ifPresent(e::addContent);
        Optional.ofNullable(signature)
                .map(s -> new Element("signature").addContent(s))
                .ifPresent(e::addContent);

        
        // A leaf writes no <items> element.
        if (!children.isEmpty()) {
            Element childrenElement = new Element(RUNTIME_CHILDREN_ELEMENT);
            e.addContent(childrenElement);
            children.stream()
                    .map(RuntimeItem::toElement)
                    .forEach(childrenElement::addContent);
        }
        return e;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.name);
        hash = 97 * hash + Objects.hashCode(this.signature);
        hash = 97 * hash + Objects.hashCode(this.executable);
        // Hashing the children list recurses through the whole subtree, so the cost grows with its
        // size.
        hash = 97 * hash + Objects.hashCode(this.children);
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
        final RuntimeItem other = (RuntimeItem) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.signature, other.signature)) {
            return false;
        }
        if (!Objects.equals(this.executable, other.executable)) {
            return false;
        }
        if (!Objects.equals(this.children, other.children)) {
            return false;
        }
        return true;
    }
    
    public static RuntimeItem fromElement(Element e) {
        if (e == null) {
            return null;
        }
        return new RuntimeItem(e);
    }
}
