/*
 * Extends a runtime resource with a list of RuntimeItem trees kept under an <items> child. The
 * element constructor reads every <item> there, and each item reads its own nested items.
 * addRuntimeItem appends more, and toElement writes the list back under <items> after the parent's
 * output. Equality and hash add the item list to what RuntimeResource compares.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jdom2.Element;

public class CarlottaRuntimeResource extends RuntimeResource {

    private static final String ITEMS_ELEMENT = "items";
    /**
     * Owned list; callers see it only through a read-only view and change it only through
     * addRuntimeItem.
     */
    private final List<RuntimeItem> runtimeItems = new ArrayList<>();

    public CarlottaRuntimeResource(Element e) {
        super(e);
        // A missing <items> child gives an empty stream, so the list stays empty instead of the
        // constructor failing.
        Optional.of(ITEMS_ELEMENT)
                .map(e::getChild)
                .map(itemsElement -> itemsElement.getChildren(RuntimeItem.RUNTIME_ITEM_ELEMENT))
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(RuntimeItem::new)
                .forEach(runtimeItems::add);
    }

    /**
     * Starts with no items; the parent constructor fixes the type as runtime.
     */
    public CarlottaRuntimeResource(URI uri, byte[] signature, Set<String> platforms, String executable) {
        super(uri, signature, platforms, executable);
    }

    public void addRuntimeItem(RuntimeItem runtimeItem) {
        runtimeItems.add(runtimeItem);
    }

    public List<RuntimeItem> getRuntimeItems() {
        return Collections.unmodifiableList(runtimeItems);
    }

    @Override
    public Element toElement(String name) {
        Element e = super.toElement(name);
        // An empty list writes no <items> element, so a resource read without one is written back
        // without one.
        if (!runtimeItems.isEmpty()) {
            Element itemsElement = new Element(ITEMS_ELEMENT);
            e.addContent(itemsElement);
            runtimeItems.stream()
                    .map(RuntimeItem::toElement)
                    .forEach(itemsElement::addContent);
        }
        return e;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 73 * hash + Objects.hashCode(this.runtimeItems);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // super.equals has already returned false for null or for another class, so obj is of this
        // class here.
        final CarlottaRuntimeResource other = (CarlottaRuntimeResource) obj;
        if (!Objects.equals(this.runtimeItems, other.runtimeItems)) {
            return false;
        }
        return true;
    }

    public static CarlottaRuntimeResource fromElement(Element e) {
        if (e == null) {
            return null;
        }
        return new CarlottaRuntimeResource(e);
    }
}
