/*
 * Resolves application descriptors and builds the command line that starts an application, keeping
 * all persistent state in the RootRepository passed to the constructor. fromUri reads an
 * application's XML through the repository cache and drops runtimes meant for other platforms.
 * getLaunchCommand then composes a property map, writes a truststore and client.properties into
 * the application's repository directory, and returns the executable, the properties entry and the
 * app arguments as one command. The remaining methods forward directly to the root repository or
 * its cache for lookup by key, saved instances, icons, targets, deletion and cache clearing.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.io.LauncherCertificateHelper;
import se.cyvonor.carlotta.rigby.webstart.repos.ApplicationRepository;
import se.cyvonor.carlotta.rigby.webstart.repos.ApplicationRepositoryItems;
import se.cyvonor.carlotta.rigby.webstart.repos.JarAndSignature;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;

public class Storage {
    /**
     * Template for client properties; the %s is replaced by a name such as "CLIENT_URL", giving
     * "se.cyvonor.carlotta.rigby.client.property.CLIENT_URL".
     */
    private static final String CLIENT_PROPERYT_FMT = "se.cyvonor.carlotta.rigby.client.property.%s";
    /**
     * Template for launcher properties; for example "module" becomes
     * "se.cyvonor.carlotta.rigby.launcher.module".
     */
    private static final String LAUNCHER_PROPERYT_FMT = "se.cyvonor.carlotta.rigby.launcher.%s";
    /**
     * Property names are built from the format strings above. For example, "version" becomes
     * "se.cyvonor.carlotta.rigby.launcher.version".
     */
    public static final String LAUNCHER_ARGUMENT_PROPERTY = String.format(LAUNCHER_PROPERYT_FMT,
                                                                          "argument");
    public static final String LAUNCHER_VERSION_PROPERTY = String.format(LAUNCHER_PROPERYT_FMT,
                                                                         "version");
    /**
     * Holds the application's hashCode as a decimal string, set in getLaunchCommand.
     */
    private static final String LAUNCHER_APP_KEY_PROPERTY = String.format(LAUNCHER_PROPERYT_FMT,"appKey");
    private static final String LAUNCHER_APP_NAME_PROPERTY = String.format(LAUNCHER_PROPERYT_FMT,"appName");
    /**
     * Built from the launcher template rather than the client one, so the key is
     * "se.cyvonor.carlotta.rigby.launcher.truststore".
     */
    private static final String CLIENT_TRUSTSTORE_PATH = String.format(LAUNCHER_PROPERYT_FMT,"truststore");
    /**
     * Password passed when truststore.p12 is written in getLaunchCommand.
     */
    private static final char[] CLIENT_TRUSTSTORE_PASSWORD = new char[]{'P','L','A','C','E','H','O','L','D','E','R'};
    private final RootRepository root;

    public Storage(final RootRepository root) {
        this.root = root;
    }


    public Stream<Target> getCurrentTargets() {
        return root.getCurrentTargets();
    }

    /**
     * Every step is an Optional.map, so if the cache lookup, the XML read or the parse returns
     * null, the method returns null instead of throwing; exceptions thrown by those calls still
     * propagate.
     */
    public Application fromUri(final URI appUri) {
        return Optional.of(appUri)
                .map(uri -> new Resource(uri, null, Application.CARLOTTA_APPLICATION_ELEMENT, null))
                .map(root.getCache()::getResource)
                .map(RepositoryItem::readXml)
                .map(Application::fromDocument)
                .map(this::filterForPlatform)
                .orElse(null);
    }

    /**
     * Mutates the given application in place: runtimes that fail matchingPlatform are removed from
     * its own list, and the same object is returned.
     */
    private Application filterForPlatform(final Application app) {
        // filter for the current platform
        app.getCarlottaRuntimes().removeIf(p->!ApplicationRepository.matchingPlatform(p));
        return app;
    }

    /**
     * Order matters here: every property must be in the map before client.properties is written,
     * because entries put afterwards would never reach the file.
     */
    public List<String> getLaunchCommand(final Application app, final Map<String,String> additionalProperties) {
        final ApplicationRepository appDir = root.application(app);
        final ApplicationRepositoryItems applicationRepositoryItems = appDir.composeResources(app);

        final PropertyMap propertyMap = new PropertyMap();
        // globals
        Optional.ofNullable(app.getProperties()).ifPresent(propertyMap::putAll);

        // keys for reassembly
        final String appKey = String.valueOf(app.hashCode());
        final String appName = Util.composeAppName(app.getId());
        propertyMap.put(LAUNCHER_APP_KEY_PROPERTY, appKey);
        propertyMap.put(LAUNCHER_APP_NAME_PROPERTY, appName);

        // client properties
        final StringBuilder clientUrlBuilder = new StringBuilder();
        // The id is appended in string form and a '/' is added only when it is missing, so "a/b"
        // and "a/b/" both give "a/b/"; an id whose string form is empty would make charAt(-1)
        // throw.
        clientUrlBuilder.append(app.getId());
        if (clientUrlBuilder.charAt(clientUrlBuilder.length() - 1) != '/')
            clientUrlBuilder.append('/');
        propertyMap.put(String.format(CLIENT_PROPERYT_FMT, "CLIENT_URL"), clientUrlBuilder.toString());
        propertyMap.put(String.format(CLIENT_PROPERYT_FMT, "PLATFORM"), ApplicationRepository.getCurrentPlatform().toString());
        // LAUNCH_ICON is set only when at least one icon exists, with each icon converted by
        // toString.
        if (!applicationRepositoryItems.getIcons().isEmpty())
            propertyMap.putAll(String.format(CLIENT_PROPERYT_FMT, "LAUNCH_ICON"),
                               applicationRepositoryItems.getIcons().stream().map(Object::toString).collect(Collectors.toList()));

        // passed additional properties
        Optional.ofNullable(additionalProperties).orElseGet(Collections::emptyMap).forEach(propertyMap::put);

        // assemble command line
        final List<String> command = new ArrayList<>();
        // The executable is always the first element; the properties entry and then the app
        // arguments follow.
        command.add(applicationRepositoryItems.getRuntimeExecutable());

        // These macOS entries are put after the caller's additional properties.
        if (Platform.MACOS.equals(ApplicationRepository.getCurrentPlatform())) {
            propertyMap.put("apple.laf.useScreenMenuBar","true");
            propertyMap.put("apple.awt.application.name",appName);
        }

        // setup truststore for client verification
        final RepositoryItem truststoreItem = appDir.item("truststore.p12");
        // The truststore is written before its absolute path is recorded, so the property names a
        // file that already exists when the client starts.
        truststoreItem.write(LauncherCertificateHelper.getInstance().truststoreFor(app.getId()), CLIENT_TRUSTSTORE_PASSWORD);
        propertyMap.put(CLIENT_TRUSTSTORE_PATH, truststoreItem.toPath().toAbsolutePath().toString());

        // specific
        final RepositoryItem propertiesItem = appDir.item("client.properties");
        propertyMap.put(String.format(LAUNCHER_PROPERYT_FMT, "module"),
                        app.getEntryPoint());
        propertyMap.put(String.format(LAUNCHER_PROPERYT_FMT, "module.path"),
                        appDir.jar().toString());
        // Jar paths are made relative to the application's jar directory; for example, a jar at
        // <jar dir>/lib/a.jar becomes "lib/a.jar".
        final List<String> jarList = applicationRepositoryItems.getJars().stream().
                map(JarAndSignature::getRepositoryItem).
                map(RepositoryItem::toPath).
                map(appDir.jar().toPath()::relativize).
                map(Path::toString).
                collect(Collectors.toList());
        // Signatures are read from the same getJars() collection as jarList, so the n-th Base64
        // string belongs to the n-th jar name as long as that collection keeps its order.
        final List<String> signatureList = applicationRepositoryItems.getJars().stream().
                map(JarAndSignature::getSignature).
                map(Base64.getEncoder()::encodeToString).
                collect(Collectors.toList());
        propertyMap.putAll(String.format(LAUNCHER_PROPERYT_FMT, "module.name"),
                           jarList);
        propertyMap.putAll(String.format(LAUNCHER_PROPERYT_FMT, "module.signature"),
                           signatureList);
        // Whatever write returns for the properties file becomes the second command element.
        command.add(propertiesItem.write(propertyMap.toProperties(),
                                         "Carlotta client properties composed by StartaCarlotta"));

        // app args
        Optional.ofNullable(app.getAppArguments()).orElseGet(Collections::emptyList).forEach(command::add);
        // With no app arguments, the command has exactly two elements.
        return command;
    }


    /**
     * Returns empty when the root repository has no application under that key; StartupHandler
     * answers such requests with an error.
     */
    public Optional<Application> lookup(final int appKey) {
        return root.lookup(appKey);
    }


    public RepositoryItem getLocalResource(final Resource resource) {
        return root.getCache().getLocalResource(resource);
    }

    public Target getTarget(final Application app) {
            return root.getTarget(app);
    }

    public void save(final Application app, final Instance info) {
        root.save(app, info);
    }

    public Optional<Image> appIcon(final Application app) {
        return root.getAppIcon(app);
    }

    /**
     * Only the first instance in the root's stream is returned, and the result is empty when none
     * is recorded.
     */
    public Optional<Instance> applicationInstance(final Application app) {
        return root.applicationInstances(app).findFirst();
    }

    public List<Application> getMatchingApplications(final URI id) {
        return root.getMatchingApplications(id);
    }

    public void delete(final Application app) {
        root.delete(app);
    }

    public void clearCache() {
        root.clearCache();
    }
}
