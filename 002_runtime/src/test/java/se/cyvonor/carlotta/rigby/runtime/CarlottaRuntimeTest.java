/*
 * Compiles three small modules with the system javac, packs them into jars and signs them with an
 * RSA key read from the stubs directory. It then runs CarlottaRuntime in a child JVM with a
 * properties file in the launcher's format. buildClients fills the shared module path once.
 * clientProperties composes the entry point, module path and per-jar name and signature keys, and
 * run stores them as a Properties file and starts the child. Each test checks the exit status and
 * the combined output: either the client's line or a refusal reason.
 */
package se.cyvonor.carlotta.rigby.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Jobs 21 and 22: the runtime, run in a child JVM as the launcher runs it, starts a client from
 * the client.properties that the launcher writes, or refuses with exit status 100 and a logged
 * reason. The clients are tiny module jars, built and signed here.
 */
class CarlottaRuntimeTest {

    /**
     * Prefix of every property key, and also of the appKey system property that t.one's Main
     * prints.
     */
    private static final String L = "se.cyvonor.carlotta.rigby.launcher.";

    @TempDir
    static Path dir;
    private static Path modulePath;
    private static PrivateKey key;

    /** Module sources: t.one stands alone; t.app needs t.lib, which is packed as a helper jar. */
    private static final Map<String, String> SOURCES = Map.of(
            "t.one/module-info.java", "module t.one { exports t.one; }",
            "t.one/t/one/Main.java", "package t.one; public class Main { public static void main(String[] a) {"
                    + " System.out.println(\"client ran, appKey=\" + System.getProperty(\"" + L + "appKey\")); } }",
            "t.one/t/one/NoMain.java", "package t.one; public class NoMain { }",
            "t.lib/module-info.java", "module t.lib { exports t.lib; }",
            "t.lib/t/lib/Lib.java", "package t.lib; public class Lib { public static String greet() { return \"lib\"; } }",
            "t.app/module-info.java", "module t.app { requires t.lib; exports t.app; }",
            "t.app/t/app/Main.java", "package t.app; public class Main { public static void main(String[] a) {"
                    + " System.out.println(\"client ran with \" + t.lib.Lib.greet()); } }");

    @BeforeAll
    static void buildClients() throws Exception {
        Path src = dir.resolve("src");
        // --module-source-path compiles all three modules in one run into classes/<module>, the
        // layout the jar loop below reads from.
        List<String> args = new ArrayList<>(List.of("--release", "17", "-d", dir.resolve("classes").toString(),
                "--module-source-path", src.toString(), "--module", "t.one,t.lib,t.app"));
        for (Map.Entry<String, String> e : SOURCES.entrySet()) {
            Path p = src.resolve(e.getKey());
            // Sources go under src/<module>/..., which is the layout --module-source-path expects.
            Files.createDirectories(p.getParent());
            Files.writeString(p, e.getValue());
        }
        JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        // Null streams send javac's diagnostics to the standard streams; 0 means every module
        // compiled.
        assertEquals(0, javac.run(null, null, null, args.toArray(String[]::new)));
        modulePath = Files.createDirectories(dir.resolve("jar"));
        ToolProvider jar = ToolProvider.findFirst("jar").orElseThrow();
        // t.lib is packed under a helper-jar name, and the other two modules get their own jars.
        // -C makes each module's class directory the jar root.
        for (String[] m : new String[][] { { "t.one", "one.jar" }, { "t.lib", "carlotta-helpers-lib.jar" },
                { "t.app", "app.jar" } }) {
            assertEquals(0, jar.run(System.out, System.err, "--create", "--file", modulePath.resolve(m[1]).toString(),
                    "-C", dir.resolve("classes").resolve(m[0]).toString(), "."));
        }
        // A good jar beside the module path, signed like one.jar, so only its place is wrong.
        Files.copy(modulePath.resolve("one.jar"), dir.resolve("outside.jar"));
        // Not a zip, so the runtime fails when resolving modules, not when verifying the
        // signature.
        Files.write(modulePath.resolve("garbage.jar"), "not a jar".getBytes(StandardCharsets.UTF_8));
        // The key file holds a Base64 PKCS#8 DER RSA private key; the MIME decoder tolerates line
        // breaks.
        byte[] der = Base64.getMimeDecoder().decode(Files.readAllBytes(Path.of("../stubs/keys/carlotta_client.key")));
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Signs the whole jar file's bytes with SHA512withRSA and returns Base64. Checked exceptions
     * become IllegalStateException so the method can be called inside the refusal lambdas.
     */
    private static String sign(String jarName) {
        try {
            Signature s = Signature.getInstance("SHA512withRSA");
            s.initSign(key);
            s.update(Files.readAllBytes(modulePath.resolve(jarName)));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** As the launcher writes it: one jar unnumbered, several numbered from 1. */
    private static Map<String, String> clientProperties(String entryPoint, String... jars) {
        // TreeMap keeps the keys sorted, so the written file has a stable order.
        Map<String, String> p = new TreeMap<>();
        p.put(L + "appKey", "4711");
        p.put(L + "module", entryPoint);
        p.put(L + "module.path", modulePath.toString());
        for (int i = 0; i < jars.length; i++) {
            // With one jar the keys are module.name and module.signature. With two jars they
            // become module.name.1, module.signature.1, module.name.2 and module.signature.2, in
            // the order given.
            String suffix = jars.length == 1 ? "" : "." + (i + 1);
            p.put(L + "module.name" + suffix, jars[i]);
            p.put(L + "module.signature" + suffix, sign(jars[i]));
        }
        return p;
    }

    private record Result(int status, String output) {
    }

    private static Result run(String propertiesPath) throws Exception {
        // The class path holds this module's target/classes plus only the slf4j jars of the test
        // class path. The child thus gets the runtime and its logging, while the client modules
        // come only from the module path.
        String cp = Stream.concat(Stream.of(Path.of("target/classes").toAbsolutePath().toString()),
                Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).filter(s -> s.contains("slf4j")))
                .collect(Collectors.joining(File.pathSeparator));
        // Merging stderr into stdout puts the logged refusal reasons into the captured output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, CarlottaRuntime.class.getName(), propertiesPath).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input at once.
        process.getOutputStream().close();
        // Output is read to the end before waitFor, so a full pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child still running after 60 seconds fails the test before exitValue is read.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Result(process.exitValue(), output);
    }

    private static Result run(Map<String, String> properties) throws Exception {
        // The file lives in the class's temp directory, so it is removed with it.
        Path file = Files.createTempFile(dir, "client", ".properties");
        Properties p = new Properties();
        p.putAll(properties);
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, "Carlotta client properties composed by StartaCarlotta");
        }
        return run(file.toString());
    }

    /** A single jar (unnumbered keys) and two jars (numbered keys) both start. */
    @Test
    void startsClientFromOneJarAndFromTwo() throws Exception {
        // t.one prints the appKey it received, which shows the property reached the client.
        Result one = run(clientProperties("t.one/t.one.Main", "one.jar"));
        assertEquals(0, one.status(), one.output());
        assertTrue(one.output().contains("client ran, appKey=4711"), one.output());

        // The library is listed first, so it gets the .1 keys and app.jar the .2 keys; t.app can
        // only print lib if t.lib resolved.
        Result two = run(clientProperties("t.app/t.app.Main", "carlotta-helpers-lib.jar", "app.jar"));
        assertEquals(0, two.status(), two.output());
        assertTrue(two.output().contains("client ran with lib"), two.output());
    }

    /**
     * Each case breaks one thing in valid one-jar properties and names a fragment expected in the
     * child's output.
     */
    static Stream<Arguments> refusals() {
        return Stream.of(
                Arguments.of("missing properties file", (Consumer<Map<String, String>>) p -> p.clear(),
                        "properties file missing"),
                Arguments.of("missing module path", (Consumer<Map<String, String>>) p -> p.put(L + "module.path",
                        modulePath.resolveSibling("nowhere").toString()), "could not read module-path property"),
                Arguments.of("no module listed", (Consumer<Map<String, String>>) p -> p.remove(L + "module.name"),
                        "no module info found"),
                Arguments.of("missing module", (Consumer<Map<String, String>>) p -> p.put(L + "module.name", "gone.jar"),
                        "missing module"),
                Arguments.of("module outside the module path", (Consumer<Map<String, String>>) p -> p.put(L + "module.name",
                        "../outside.jar"), "module outside module path"),
                Arguments.of("absolute module path", (Consumer<Map<String, String>>) p -> p.put(L + "module.name",
                        modulePath.resolve("one.jar").toString()), "illegal absolute module path"),
                Arguments.of("bad signature", (Consumer<Map<String, String>>) p -> p.put(L + "module.signature",
                        sign("app.jar")), "verification of"),
                Arguments.of("bad module", (Consumer<Map<String, String>>) p -> {
                    p.put(L + "module.name", "garbage.jar");
                    // The signature matches garbage.jar, so verification passes and module
                    // resolution then fails with FindException.
                    p.put(L + "module.signature", sign("garbage.jar"));
                }, "FindException"),
                Arguments.of("malformed entry point", (Consumer<Map<String, String>>) p -> p.put(L + "module", "t.one.Main"),
                        "could not get module entry point"),
                Arguments.of("unknown entry module", (Consumer<Map<String, String>>) p -> p.put(L + "module", "t.two/t.one.Main"),
                        "NoSuchElementException"),
                Arguments.of("unknown entry class", (Consumer<Map<String, String>>) p -> p.put(L + "module", "t.one/t.one.Gone"),
                        "ClassNotFoundException: t.one.Gone"),
                Arguments.of("entry class without main", (Consumer<Map<String, String>>) p -> p.put(L + "module", "t.one/t.one.NoMain"),
                        "NoSuchMethodException"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("refusals")
    void refusesWithStatus100AndLoggedReason(String name, Consumer<Map<String, String>> breakIt, String reason)
            throws Exception {
        Map<String, String> p = clientProperties("t.one/t.one.Main", "one.jar");
        breakIt.accept(p);
        // An emptied map stands for the missing-file case: the child gets a path that is never
        // written.
        Result result = p.isEmpty() ? run(dir.resolve("absent.properties").toString()) : run(p);
        assertEquals(100, result.status(), result.output());
        assertTrue(result.output().contains("could not start carlotta"), result.output());
        assertTrue(result.output().contains(reason), result.output());
        // Every refusal must also keep the client from running.
        assertTrue(!result.output().contains("client ran"), result.output());
    }
}
