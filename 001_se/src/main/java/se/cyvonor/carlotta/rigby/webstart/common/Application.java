/*
 * Models one application descriptor as an editable value. fromDocument parses a
 * <carlotta-application> element into resources (runtimes, carlotta runtimes, icons, jars), text
 * lists and multi-valued properties. resolve then rewrites each resource URI against an absolute
 * base, and merge appends another descriptor's content, so one descriptor can be built from
 * several. write turns the current state back into an element of the same shape, and uris lists
 * every resource location. Getters return the stored lists and map themselves, so changes made
 * through them, or by resolve or merge, are seen by every holder of this object.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Document;
import org.jdom2.Element;

public class Application {
    
    /**
     * Required root element name; fromDocument rejects any other root, and write always uses it.
     */
    public static final String CARLOTTA_APPLICATION_ELEMENT = "carlotta-application";

    private final URI id;
    /**
     * Not final because merge fills it in from another descriptor when this one has none.
     */
    private String entryPoint;
    private final List<Resource> icons;
    private final List<Resource> jars;
    private final List<RuntimeResource> runtimes;
    private final List<CarlottaRuntimeResource> carlottaRuntimes;
    private final List<String> jvmArguments;
    private final List<String> appArguments;
    private final List<String> includes;
    /**
     * Maps a property name to all its values in order; one name may appear in several <property>
     * elements, and every value is kept.
     */
    private final Map<String, List<String>> properties;

    /**
     * Stores the given lists and map as they are, without copying, and replaces each null with a
     * new empty one, so no field is null afterwards. merge and the getters' callers change these
     * in place, so any list passed in must be modifiable and will not stay unchanged.
     */
    public Application(
            URI id,
            List<RuntimeResource> runtimes,
            List<CarlottaRuntimeResource> carlottaRuntimes,
            List<Resource> icons,
            List<Resource> jars,
            String entryPoint,
            List<String> jvmArguments,
            List<String> appArguments,
            Map<String, List<String>> properties,
            List<String> includes) {
        this.id = id;
        this.icons = orNewList(icons);
        this.entryPoint = entryPoint;
        this.includes = orNewList(includes);
        this.jars = orNewList(jars);
        this.runtimes = orNewList(runtimes);
        this.carlottaRuntimes = orNewList(carlottaRuntimes);
        this.jvmArguments = orNewList(jvmArguments);
        this.appArguments = orNewList(appArguments);
        // A null map becomes a sorted TreeMap, so properties added later by merge are written in
        // name order; fromDocument instead passes a LinkedHashMap that keeps document order.
        this.properties = Optional.ofNullable(properties).orElseGet(TreeMap::new);

    }
    
    private static <T> List<T> orNewList(List<T> list) {
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }
    
    private Consumer<Resource> resolver(URI baseUri) {
        return r -> r.resolve(baseUri);
    }
    
    public void resolve(URI baseUri) {
        // A relative base could not yield absolute URIs, so it is refused before any resource is
        // touched.
        if (!baseUri.isAbsolute()) {
            throw new LaunchException(String.format("can't resolve with relative uri: %s", baseUri));
        }
        Consumer<Resource> resolver = resolver(baseUri);
        // Resources are resolved one list after another; if one has no uri, Resource.resolve
        // throws and the ones before it stay resolved.
        jars.forEach(resolver);
        runtimes.forEach(resolver);
        carlottaRuntimes.forEach(resolver);
        icons.forEach(resolver);
    }

    /**
     * Appends other's content after this one's and keeps duplicates. The Resource objects are
     * shared, not copied, so resolving either descriptor afterwards also changes the other's
     * entries. other itself is left unchanged, and id is never taken from it.
     */
    public void merge(Application other) {
        // This descriptor's entry point wins; other's is used only when this one is null.
        if (entryPoint == null) {
            entryPoint = other.entryPoint;
        }
        jars.addAll(other.jars);
        icons.addAll(other.icons);
        jvmArguments.addAll(other.jvmArguments);
        appArguments.addAll(other.appArguments);
        includes.addAll(other.includes);
        runtimes.addAll(other.getRuntimes());
        carlottaRuntimes.addAll(other.getCarlottaRuntimes());
        // Values for the same name are concatenated: {a=[1]} merged with {a=[2], b=[3]} gives
        // {a=[1, 2], b=[3]}.
        other.getProperties().forEach((name, values) ->
                properties.computeIfAbsent(name, k -> new ArrayList<>())
                .addAll(values));
    }

    public URI getId() {
        return id;
    }

    public List<RuntimeResource> getRuntimes() {
        return runtimes;
    }

    public List<CarlottaRuntimeResource> getCarlottaRuntimes() {
        return carlottaRuntimes;
    }

    private Stream<? extends Resource> resourceStream(List<? extends Resource> resourceList) {
        if (resourceList == null) {
            return Stream.empty();
        }
        return resourceList.stream();
    }
    
    /**
     * Lists resource URIs in the order carlotta runtimes, runtimes, jars, icons. Null entries and
     * resources without a uri are dropped, so the stream can be shorter than the four lists
     * together.
     */
    public Stream<URI> uris() {
        Stream<? extends Resource> all = Stream.concat(resourceStream(carlottaRuntimes),
                                                       Stream.concat(resourceStream(runtimes),
                                                                     Stream.concat(resourceStream(jars),
                                                                                   resourceStream(icons))));
        return all.filter(Objects::nonNull).map(Resource::getUri).filter(Objects::nonNull);
    }

    public List<Resource> getIcons() {
        return icons;
    }

    public List<Resource> getJars() {
        return jars;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public List<String> getAppArguments() {
        return appArguments;
    }

    public List<String> getJvmArguments() {
        return jvmArguments;
    }

    public Map<String, List<String>> getProperties() {
        return properties;
    }

    public List<String> getIncludes() {
        return includes;
    }

    /**
     * Appends one child named name per resource via Resource.toElement, so subclass overrides add
     * their own attributes and children.
     */
    private void addResources(List<Resource> src, String name, Element app) {
        Optional.ofNullable(src)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(resource -> resource.toElement(name))
                .forEach(app::addContent);
    }

    /**
     * @param writer A Consumer to which the written element is passed
     */
    public void write(Consumer<Element> writer) {
        // Children are added in a fixed order: include, id, runtime, carlotta-runtime, icon, jar,
        // entryPoint, jvmArgument, appArgument, property. fromDocument looks children up by name,
        // so it does not depend on this order.
        Element app = new Element(CARLOTTA_APPLICATION_ELEMENT);
        Util.addTextListChildren(app, "include", includes);
        Util.addChildText(app, "id", id);
        if (runtimes != null) {
            runtimes.forEach((runtime) -> {
                Util.addResource(app, runtime, "runtime");
            });
        }
        if (carlottaRuntimes != null) {
            carlottaRuntimes.forEach((runtime) -> {
                Util.addResource(app, runtime, "carlotta-runtime");
            });
        }
        addResources(icons, "icon", app);
        addResources(jars, "jar", app);
        Util.addChildText(app, "entryPoint", entryPoint);
        Util.addTextListChildren(app, "jvmArgument", jvmArguments);
        Util.addTextListChildren(app, "appArgument", appArguments);
        Optional.ofNullable(properties)
                .map(Map::entrySet)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .forEach(e -> {
                    String name = e.getKey();
                    // Each value gets its own <property> element that repeats the name, so a=[1,
                    // 2] becomes two elements; fromDocument groups them back under one key.
                    e.getValue().forEach(value -> {
                        app.addContent(new Element("property")
                                .addContent(new Element("name")
                                        .addContent(name))
                                .addContent(new Element("value").addContent(value)));
                    });
                });
        // The element is handed over only after all children are added.
        writer.accept(app);
    }

    /**
     * Builds a descriptor from a parsed document whose root must be <carlotta-application>, or
     * else LaunchException is thrown. Missing id or entryPoint children give null, and missing
     * list elements give empty lists.
     */
    public static Application fromDocument(Document appDoc) {
        Element rootElement = appDoc.getRootElement();
        Objects.requireNonNull(rootElement, "root element");
        if (!CARLOTTA_APPLICATION_ELEMENT.equals(rootElement.getName())) {
            throw new LaunchException(
                    String.format("expected <carlotta-application> root element, was <%s>", rootElement.getName()));
        }
        List<String> jvmArguments = Util.getChildrenAsTextList(rootElement, "jvmArgument");
        List<String> appArguments = Util.getChildrenAsTextList(rootElement, "appArgument");
        // getChildText returns null when there is no <id> child. That empties the Optional, so id
        // ends up null without calling stringToUri.
        URI id = Optional.of("id")
                .map(rootElement::getChildText)
                .map(Util::stringToUri)
                .orElse(null);
        List<RuntimeResource> runtimes = rootElement.getChildren("runtime")
                .stream()
                .map(RuntimeResource::fromElement)
                .collect(Collectors.toList());
        List<CarlottaRuntimeResource> carlottaRuntimes = rootElement.getChildren("carlotta-runtime")
                .stream()
                .map(CarlottaRuntimeResource::fromElement)
                .collect(Collectors.toList());
        List<Resource> iconResources = rootElement.getChildren("icon")
                .stream()
                .map(Resource::fromElement)
                .collect(Collectors.toList());
        List<Resource> jars = rootElement.getChildren("jar")
                .stream()
                .map(Resource::fromElement)
                .collect(Collectors.toList());
        String entryPoint = rootElement.getChildText("entryPoint");
        Map<String, List<String>> properties = new LinkedHashMap<>();
        // Name and value are trimmed here, unlike the other text children. A property without a
        // <name> child is stored under a null key, which the LinkedHashMap allows.
        rootElement.getChildren("property").forEach(property -> {
            String name = property.getChildTextTrim("name");
            String value = property.getChildTextTrim("value");
            properties.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        });
        List<String> includes = Util.getChildrenAsTextList(rootElement, "include");
        return new Application(id, runtimes, carlottaRuntimes, iconResources, jars, entryPoint, jvmArguments, appArguments, properties, includes);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 11. The hash reads the mutable lists and map, so an
        // Application that is merged or resolved after being put in a hash-based collection will
        // no longer be found there.
        int hash = 3;
        hash = 11 * hash + Objects.hashCode(this.id);
        hash = 11 * hash + Objects.hashCode(this.runtimes);
        hash = 11 * hash + Objects.hashCode(this.icons);
        hash = 11 * hash + Objects.hashCode(this.jars);
        hash = 11 * hash + Objects.hashCode(this.entryPoint);
        hash = 11 * hash + Objects.hashCode(this.jvmArguments);
        hash = 11 * hash + Objects.hashCode(this.appArguments);
        hash = 11 * hash + Objects.hashCode(this.properties);
        hash = 11 * hash + Objects.hashCode(this.includes);
        // Leaving out an empty list stays consistent with equals, because two empty lists are
        // equal anyway.
        if (carlottaRuntimes != null && !carlottaRuntimes.isEmpty()) {
            hash = 11 * hash + Objects.hashCode(this.carlottaRuntimes); // avoid changing hash when not used
        }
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
        final Application other = (Application) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.runtimes, other.runtimes)) {
            return false;
        }
        if (!Objects.equals(this.carlottaRuntimes, other.carlottaRuntimes)) {
            return false;
        }
        if (!Objects.equals(this.jars, other.jars)) {
            return false;
        }
        if (!Objects.equals(this.entryPoint, other.entryPoint)) {
            return false;
        }
        if (!Objects.equals(this.icons, other.icons)) {
            return false;
        }
        if (!Objects.equals(this.jvmArguments, other.jvmArguments)) {
            return false;
        }
        if (!Objects.equals(this.appArguments, other.appArguments)) {
            return false;
        }
        if (!Objects.equals(this.properties, other.properties)) {
            return false;
        }
        if (!Objects.equals(this.includes, other.includes)) {
            return false;
        }
        return true;
    }
}
