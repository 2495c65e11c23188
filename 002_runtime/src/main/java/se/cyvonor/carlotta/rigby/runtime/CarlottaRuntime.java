/*
 * Starts an application from the properties file named by the single command-line argument. It
 * resolves each numbered module entry inside a module-path directory and checks every jar's
 * signature with a bundled public key. It then copies the properties into system properties,
 * builds module layers and calls the configured class's main method. main sets up logging and
 * hands control to launch, which assigns the static publicKey before the parallel verify calls
 * read it.
 */
package se.cyvonor.carlotta.rigby.runtime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.XMLFormatter;
import java.util.stream.Stream;

import org.slf4j.Logger;

import static java.lang.String.format;
import static java.lang.System.currentTimeMillis;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.newInputStream;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.of;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * The Carlotta runtime: reads a properties file, verifies every listed module jar against an RSA
 * signature, loads the jars into module layers and runs the configured main class.
 */
public class CarlottaRuntime {

    private static final String ALGORITHM = "SHA512withRSA";
    private static final String PUBLIC_KEY_RESOURCE = "carlotta_client.pub";
    /**
     * Assigned in main before launch runs, since verify and launch both log through it.
     */
    private static Logger logger;
    private static PublicKey publicKey;

    /**
     * Topmost layer built by newRuntime; lookups through it also reach its parent layers and the
     * boot layer.
     */
    private final ModuleLayer moduleLayer;

    private CarlottaRuntime(ModuleLayer moduleLayer) {
        this.moduleLayer = moduleLayer;
    }

    /**
     * Each non-empty list becomes one layer whose parent is the layer built before it, starting at
     * the boot layer. With an empty first list, the second layer sits directly on boot.
     */
    private static CarlottaRuntime newRuntime(List<List<Path>> layers) {
        ModuleLayer moduleLayer = ModuleLayer.boot();
        for (List<Path> jarPaths : layers) {
            if (jarPaths.isEmpty()) {
                continue;
            }
            ModuleFinder moduleFinder = ModuleFinder.of(jarPaths.toArray(Path[]::new));
            // Every module found in this list is a root, so all of them are resolved even if
            // nothing requires them.
            Set<String> moduleNames = moduleFinder.findAll()
                    .stream()
                    .map(ModuleReference::descriptor)
                    .map(ModuleDescriptor::name)
                    .collect(toSet());
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            // Dependencies are searched in this list's jars and then the parent configurations;
            // the empty after-finder adds nothing, so an unresolvable requires fails here.
            Configuration configuration = moduleLayer.configuration()
                    .resolveAndBind(moduleFinder, ModuleFinder.of(), moduleNames);
            // All modules of the layer share one new class loader whose parent is the system class
            // loader.
            moduleLayer = moduleLayer.defineModulesWithOneLoader(configuration, loader);
        }
        return new CarlottaRuntime(moduleLayer);
    }

    /**
     * Searches this layer and its parents; an absent module ends in NoSuchElementException from
     * get rather than the wrapped exception.
     */
    public Class<?> loadClass(String moduleName, String fqn) {
        try {
            return moduleLayer.findModule(moduleName)
                    .get()
                    .getClassLoader()
                    .loadClass(fqn);
        }
        catch (ClassNotFoundException cnfEx) {
            throw new CarlottaRuntimeException(cnfEx);
        }
    }

    private static PublicKey loadPublicKey() {
        try (
            InputStream publicKeyInputStream = CarlottaRuntime.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)
        ) {
            // Read the public key file and decode Base64 data (in MIME format - line breaks are ignored)
            requireNonNull(publicKeyInputStream, "could not read public key resource");
            byte[] pemBytes = publicKeyInputStream.readAllBytes();
            byte[] derBytes = Base64.getMimeDecoder().decode(pemBytes);

            // Construct the public key from the byte array
            EncodedKeySpec spec = new X509EncodedKeySpec(derBytes);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an RSA key, matching the
            // RSA half of ALGORITHM.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        }
        catch (Exception ex) {
            // A missing resource arrives here as the NullPointerException from requireNonNull and
            // is wrapped with the cause kept.
            throw new CarlottaRuntimeException("could not load public key", ex);
        }
    }

    /**
     * The signature string uses the basic Base64 alphabet without line breaks; invalid Base64
     * throws IllegalArgumentException, which is not caught here.
     */
    private static void verify(Path path, String expectedSignatureString) {
        try {
            Signature actualSignature = Signature.getInstance(ALGORITHM);
            actualSignature.initVerify(publicKey);

            // Read the signed data, and update the signature
            byte[] buf = new byte[24 * 1024];
            try (InputStream inputStream = Files.newInputStream(path)) {
                while (true) {
                    int bytesRead = inputStream.read(buf);
                    if (bytesRead == -1) {
                        break;
                    }
                    actualSignature.update(buf, 0, bytesRead);
                }
            }

            // Verify the signature
            byte[] expectedSignature = Base64.getDecoder().decode(expectedSignatureString);
            // A mismatch throws, which aborts the parallel verification and so the whole launch.
            if (!actualSignature.verify(expectedSignature)) {
                throw new CarlottaRuntimeException(format("verification of %s failed", path));
            }
            logger.info(format("verified %s", path));
        }
        catch (IOException | GeneralSecurityException ex) {
            throw new CarlottaRuntimeException(format("could not verfiy %s", path));
        }
    }

    private static void launch(List<String> argList) throws Exception {
        if (argList.size() != 1) {
            throw new CarlottaRuntimeException(format("unexpected argument list size: %s", argList));
        }
        Path propertiesFilePath = Path.of(argList.get(0));
        if (!exists(propertiesFilePath)) {
            throw new CarlottaRuntimeException(format("properties file missing: %s", propertiesFilePath));
        }

        // Load properties from file
        Properties properties = new Properties();
        try (InputStream inputStream = new BufferedInputStream(newInputStream(propertiesFilePath))) {
            properties.load(inputStream);
        }

        // Find module path property
        Path modulePath = of("se.cyvonor.carlotta.rigby.launcher.module.path")
                .map(properties::getProperty)
                .map(pathString -> Path.of(pathString))
                .filter(path -> exists(path))
                .orElseThrow(() ->
                        new CarlottaRuntimeException("could not read module-path property")
                );

        // Find module info (name and signature) and verify that the modules exist in the module path
        int index = 1;
        // Insertion order keeps the numbered order, which later sets jar order within each layer;
        // a duplicate resolved path keeps its first position but the last signature.
        Map<Path, String> moduleMap = new LinkedHashMap<>();
        while (true) {
            // Entries are numbered from 1 and must be contiguous: the first index lacking a name
            // or a signature ends the list. The launcher writes a single entry unnumbered.
            String suffix = index == 1 && properties.getProperty("se.cyvonor.carlotta.rigby.launcher.module.name.1") == null
                    ? "" : format(".%d", index);
            String moduleName = properties.getProperty("se.cyvonor.carlotta.rigby.launcher.module.name" + suffix);
            String moduleSignature = properties.getProperty("se.cyvonor.carlotta.rigby.launcher.module.signature" + suffix);
            if (moduleName == null || moduleSignature == null) {
                break;
            }

            // Get module path. The path must exist and it must be a sub-path of modulePath path
            Path relativePath = Path.of(moduleName);
            if (relativePath.isAbsolute()) {
                throw new CarlottaRuntimeException(format("illegal absolute module path: %s", relativePath));
            }
            // Example: modulePath /opt/mods with name ../x.jar normalizes to /opt/x.jar and fails
            // the check; startsWith compares whole elements, so /opt/modsX fails too.
            Path absolutePath = modulePath.resolve(relativePath).normalize();
            if (!absolutePath.startsWith(modulePath.normalize())) {
                throw new CarlottaRuntimeException(format("module outside module path: %s", absolutePath));
            }
            if (!exists(absolutePath)) {
                throw new CarlottaRuntimeException(format("missing module : %s", absolutePath));
            }

            moduleMap.put(absolutePath, moduleSignature);
            index++;
        }
        if (moduleMap.isEmpty()) {
            throw new CarlottaRuntimeException("no module info found");
        }

        // Verify and log how long that took
        long t0 = currentTimeMillis();
        // Loaded before the parallel stream starts, so every worker sees the assigned field.
        publicKey = loadPublicKey();
        // An exception from any jar propagates out of forEach and stops launch.
        moduleMap.entrySet().stream().parallel().forEach(
                e -> verify(e.getKey(), e.getValue())
        );
        long dt = currentTimeMillis() - t0;
        logger.info(format("module verification completed in %d ms", dt));

        // Get module entry point property
        String[] entryPointInfo = of("se.cyvonor.carlotta.rigby.launcher.module")
                .map(properties::getProperty)
                .map(propertyValue -> propertyValue.split("/"))
                .filter(parts -> parts.length == 2)
                .orElseThrow(() ->
                        new CarlottaRuntimeException("could not get module entry point")
                );

        // Transfer properties to system properties
        properties.stringPropertyNames().forEach(
                name -> System.setProperty(name, properties.getProperty(name))
        );

        // Split the modules into two layers: one shared layer for helpers (carlotta-helpers)
        // and one layer for the application modules. The stdlib is loaded in the boot layer.
        List<Path> sharedLayer = new ArrayList<>();
        List<Path> clientLayer = new ArrayList<>();
        moduleMap.keySet().forEach(path -> {
            // Only the file name is tested, so any jar whose name contains the text goes to the
            // shared layer.
            List<Path> layer = path.getFileName().toString().contains("carlotta-helpers")
                    ? sharedLayer : clientLayer;
            layer.add(path);
        });

        // The shared list comes first so its layer becomes the parent of the client layer.
        CarlottaRuntime carlottaRuntime = CarlottaRuntime.newRuntime(List.of(sharedLayer, clientLayer));

        // Obtain the application entry point and run the application
        Class<?> mainClass = carlottaRuntime.loadClass(entryPointInfo[0], entryPointInfo[1]);
        // Set to the main class's loader so application code that uses the context loader can find
        // module classes.
        Thread.currentThread().setContextClassLoader(mainClass.getClassLoader());
        Method mainMethod = mainClass.getMethod("main", String[].class);
        // The empty String array is wrapped so invoke passes it as the single parameter;
        // exceptions from main arrive as InvocationTargetException.
        mainMethod.invoke(null, new Object[] {new String[] {}});
    }

    private static Logger setupLogging() {
        // Handlers are replaced by one console handler writing XML records at every level.
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("se");
        Stream.of(rootLogger.getHandlers()).forEach(rootLogger::removeHandler);
        rootLogger.setUseParentHandlers(false);
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.ALL);
        consoleHandler.setFormatter(new XMLFormatter());
        rootLogger.addHandler(consoleHandler);
        rootLogger.setLevel(Level.ALL);
        rootLogger.info("carlotta runtime logging initialized");
        return org.slf4j.LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    }

    public static final void main(String... args) {
        logger = setupLogging();
        logger.info("starting up carlotta runtime");
        try {
            launch(Stream.of(args)
                    .filter(Objects::nonNull)
                    .collect(toList()));
        }
        catch (Exception ex) {
            logger.error(format("could not start carlotta with argument list: %s", Arrays.asList(args)), ex);
            // Each cause is logged separately, which shows the application's exception that
            // reflection wrapped.
            for (Throwable t = ex.getCause(); t != null; t = t.getCause()) {
                logger.error("nested cause", t);
            }
            // Exit status 100 marks a failed start.
            System.exit(100);
        }
        // Reached only after the application's main method has returned.
        logger.info("carlotta runtime startup done");
    }

}
