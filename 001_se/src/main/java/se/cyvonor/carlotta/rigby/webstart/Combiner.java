/*
 * Combines an application descriptor and everything it includes, transitively, into one
 * Application. combine splits the given URI into a base directory and a first name. include then
 * loads each name relative to that base through the caller's resourceHandler, merges it into the
 * shared result and recurses into its includes depth-first. The visited set is shared across the
 * recursion, rejects any name seen twice, and afterwards becomes the result's include list.
 * Finally, jars that share a file name are reduced to the first one merged.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;
import se.cyvonor.carlotta.rigby.webstart.repos.Repository;

/**
 * Combine one or more app-xml descriptors into one.
 * 
 */
public final class Combiner {

    private static final Logger logger = LoggerFactory.getLogger(Combiner.class);

    /**
     * Loads an Application from an absolute URI; a null return makes include throw
     * LaunchException.
     */
    private final Function<URI, Application> resourceHandler;

    private final URI baseUri;

    /**
     * Insertion-ordered, so the include list copied into the result names the descriptors in visit
     * order.
     */
    private final Set<String> visited = new LinkedHashSet<>();

    private final Application result;

    private Combiner(Function<URI, Application> resourceHandler, URI baseUri, Application result) {
        this.resourceHandler = resourceHandler;
        this.baseUri = baseUri;
        this.result = result;
    }

    private void include(String name) {
        // Any repeat throws, including a name reached along two different include paths, not only
        // a cycle.
        if (!visited.add(name)) {
            throw new LaunchException(String.format("uri %s already visited: %s", name, visited));
        }
        // A name "foo" becomes "foo/" plus the repository's application name, resolved against
        // baseUri; a name that forms an absolute URI is filtered out and raises LaunchException.
        URI absoluteUri = Optional.ofNullable(name)
            .map(s -> String.format("%s/%s", s , Repository.CARLOTTA_APPLICATION_NAME))
            .map(URI::create)
            .filter(relativeUri -> ! relativeUri.isAbsolute())
            .map(baseUri::resolve)
            .orElseThrow(() -> new LaunchException(String.format("could not get include-uri from source %s, base-uri=%s", name, baseUri)));
        Application app = Optional.ofNullable(absoluteUri)
            .map(resourceHandler)
            .orElseThrow(() -> new LaunchException(String.format("could not get app resource from uri=%s", absoluteUri)));
        app.resolve(absoluteUri);
        result.merge(app);
        // Includes are processed after their parent is merged, so a parent's entries precede those
        // of its includes.
        Optional.of(app.getIncludes())
            .map(Collection::stream)
            .orElseGet(Stream::empty)
            .filter(Objects::nonNull)
            .forEach(this::include);
    }

    /**
     * Returns the part from the last separator on, separator included: "/lib/a.jar" gives
     * "/a.jar"; a string without the separator comes back whole.
     */
    private static String last(String s, char sep) {
        if (s == null) {
            return null;
        }
        int r = s.lastIndexOf(sep);
        if (r == -1) {
            return s;
        }
        return s.substring(r);
    }
    
    /**
     * Strips the leading separator that last keeps; a null URI or path gives "<unknown>", so all
     * such jars share one group.
     */
    private static String name(URI uri) {
        return Optional.ofNullable(uri)
            .map(URI::getPath)
            .map(p -> last(p, '/').substring(1))
            .orElse("<unknown>");
    }

    public static Application combine(Function<URI, Application> resourceHandler, URI uri) {
        String pathStr = uri.getPath();
        if (pathStr == null) {
            throw new LaunchException(String.format("can't load from uri without path: %s", uri));
        }
        // Example: path "/apps/foo" splits into "", "apps", "foo"; the first two rejoin as
        // "/apps", which becomes base ".../apps/" once resolved and given a trailing slash, and
        // "foo" is the first name included.
        List<String> path = Arrays.asList(pathStr.split("/"));
        int lastIndex = path.size() - 1;
        URI baseUri = uri.resolve(String.join("/", path.subList(0, lastIndex)));
        // Without the trailing slash, resolving against baseUri would replace its last segment
        // instead of descending into it.
        if (! baseUri.toString().endsWith("/")) {
            baseUri = URI.create(String.format("%s/", baseUri.toString()));
        }
        Application result = new Application(uri, null, null, null, null, null, null, null, null, null);
        Combiner combiner = new Combiner(resourceHandler, baseUri, result);
        String appName = path.get(lastIndex);
        combiner.include(appName);
        // Replaces the merged includes with every name visited.
        result.getIncludes().clear();
        result.getIncludes().addAll(combiner.visited);
        //remove jars with the same file name, keeping the first
        Map<String, List<Resource>> jarMap = result.getJars()
            .stream()
            .collect(
                Collectors.groupingBy(
                    r -> name(r.getUri()),
                    Collectors.toList()   
                )
            );
        // groupingBy keeps encounter order within each list, so dropping index 0 spares the first
        // jar of each name and every later one is removed from the result.
        jarMap.values().forEach(jarList -> {
            jarList.remove(0);
            jarList.forEach(duplicate -> {
                logger.warn(String.format("ignoring duplicate resoure: %s", duplicate.getUri()));
                result.getJars().remove(duplicate);
            });
        });
        return result;
    }
    
    
}
