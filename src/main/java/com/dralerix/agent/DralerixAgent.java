/*
 * Java agent that speeds up NeoForge startup by copying a fixed set of hook classes from the agent
 * jar into a cache jar, appending that jar to the bootstrap class loader, and driving those hooks
 * by reflection. premain handles launch-time attachment and is guarded by a lock file that skips
 * one launch after an incomplete early start; agentmain handles later attachment and records the
 * failing phase in system properties. Both paths resolve the game directory, read a flat subset of
 * config/dralerix-client.toml, install the bootstrap hooks and then retransform a few
 * already-loaded targets. Any failure is caught and logged so the game starts without the agent.
 */
package com.dralerix.agent;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DralerixAgent {
    /**
     * Holds the copied hooks jar after it has been appended to the bootstrap search path, so the
     * JarFile object stays referenced for as long as the class holds it.
     */
    private static JarFile bootstrapJar;

    private DralerixAgent() {}

    /**
     * Setting either disable property or running as a crash-assistant helper returns before the
     * game directory, config or cache are touched.
     */
    public static void premain(String arguments, Instrumentation instrumentation) {
        if (Boolean.getBoolean("dralerix.agent.disable") || Boolean.getBoolean("dralerix.disable")) {
            return;
        }
        if (helperProcess()) {
            System.setProperty("dralerix.agent.cache", "helper-skipped");
            return;
        }
        try {
            Path gameDir = resolveGameDirectory(arguments);
            System.setProperty("dralerix.agent.gameDir", gameDir.toString());
            Properties config = loadConfig(gameDir.resolve("config").resolve("dralerix-client.toml"));
            if (!Boolean.parseBoolean(config.getProperty("enabled", "true"))
                    || !Boolean.parseBoolean(config.getProperty("earlyAgent", "true"))) {
                return;
            }
            configureRuntimeFlags(config);

            // A lock file left over from an earlier launch makes this launch skip the agent and
            // delete the lock, so the following launch tries again.
            Path cacheDir = gameDir.resolve("cache").resolve("dralerix").resolve("early");
            Path lock = cacheDir.resolve("early-agent.lock");
            if (Files.isRegularFile(lock)) {
                Files.deleteIfExists(lock);
                System.setProperty("dralerix.agent.cache", "recovery");
                System.out.println("[Dralerix Agent] Previous early startup did not complete; bypassing once");
                return;
            }
            Files.createDirectories(cacheDir);
            Files.writeString(lock, Long.toString(System.currentTimeMillis()));

            int threads = parseThreads(config.getProperty("jarJarThreads", "4"));
            boolean parallelMetadata = Boolean.parseBoolean(config.getProperty("parallelJarJarMetadata", "false"));
            // The hooks must be installed first, because the Class.forName calls with a null
            // loader below only find these classes once the copied jar is on the bootstrap search
            // path.
            installBootstrapHooks(instrumentation, arguments, cacheDir);
            Class.forName("com.dralerix.agent.RuntimeTransformationHooks", true, null)
                    .getMethod("activateRuntimeClassByteCache", Path.class)
                    .invoke(null, gameDir);
            invokeBootstrap("configure", new Class<?>[] {Path.class, int.class, boolean.class},
                    cacheDir.resolve("jij-index-v1.bin"), threads, parallelMetadata);
            installRuntimePatches(instrumentation);
            System.setProperty("dralerix.agent.active", "true");
            System.setProperty("dralerix.agent.cache", "waiting");
            System.out.println("[Dralerix Agent] Early NeoForge runtime optimization active");
        } catch (Throwable throwable) {
            System.setProperty("dralerix.agent.cache", "failed");
            System.err.println("[Dralerix Agent] Initialization failed; NeoForge will continue normally: " + throwable);
        }
    }

    /**
     * Unlike premain, there is no lock-file recovery here, and a set dralerix.runtimeAgent.active
     * property stops a second attach from installing everything twice.
     */
    public static void agentmain(String arguments, Instrumentation instrumentation) {
        if (Boolean.getBoolean("dralerix.agent.disable")
                || Boolean.getBoolean("dralerix.disable")
                || Boolean.getBoolean("dralerix.runtimeAgent.active")) {
            return;
        }
        if (helperProcess()) {
            return;
        }
        // The phase string is advanced before each step, so a failure reports the last step that
        // was started, for example install-bootstrap-hooks.
        String phase = "resolve-game-directory";
        try {
            Path gameDir = resolveGameDirectory(arguments);
            Properties config = loadConfig(gameDir.resolve("config").resolve("dralerix-client.toml"));
            boolean early = "early".equalsIgnoreCase(option(arguments, "mode"));
            configureRuntimeFlags(config);
            phase = "create-cache-directory";
            Path cacheDir = gameDir.resolve("cache").resolve("dralerix").resolve("early");
            Files.createDirectories(cacheDir);
            phase = "install-bootstrap-hooks";
            installBootstrapHooks(instrumentation, arguments, cacheDir);
            phase = "activate-runtime-class-cache";
            Class.forName("com.dralerix.agent.RuntimeTransformationHooks", true, null)
                    .getMethod("activateRuntimeClassByteCache", Path.class)
                    .invoke(null, gameDir);
            phase = "install-runtime-patches";
            installRuntimePatches(instrumentation);
            if (early) {
                System.setProperty("dralerix.agent.active", "true");
            } else {
                System.setProperty("dralerix.runtimeAgent.active", "true");
            }
            // Clears the stage and detail left by an earlier failed attach, so they only ever
            // describe the most recent failure.
            System.clearProperty("dralerix.runtimeAgent.detail");
            System.clearProperty("dralerix.runtimeAgent.stage");
            System.out.println("[Dralerix Agent] " + (early ? "Early" : "Runtime") + " NeoForge transformer optimization active");
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimeAgent.status", "failed");
            System.setProperty("dralerix.runtimeAgent.stage", phase);
            System.setProperty("dralerix.runtimeAgent.detail", describe(throwable));
            System.err.println("[Dralerix Agent] Runtime initialization failed; NeoForge will continue normally: " + describe(throwable));
        }
    }

    /**
     * Joins at most four links of the cause chain with " <- ", then appends the first six stack
     * frames of the outermost throwable only; for example, a wrapper around an IOException with
     * message "x" gives "Wrapper <- java.io.IOException: x @ frame…".
     */
    private static String describe(Throwable throwable) {
        StringBuilder description = new StringBuilder();
        Throwable current = throwable;
        for (int depth = 0; current != null && depth < 4; depth++, current = current.getCause()) {
            if (depth > 0) description.append(" <- ");
            description.append(current.getClass().getName());
            String message = current.getMessage();
            if (message != null && !message.isBlank()) description.append(": ").append(message);
        }
        StackTraceElement[] trace = throwable.getStackTrace();
        for (int index = 0; index < Math.min(6, trace.length); index++) {
            description.append(" @ ").append(trace[index]);
        }
        return description.toString();
    }

    /**
     * Matches three spellings of crash-assistant in the lower-cased launch command, so such helper
     * JVMs never get the agent.
     */
    private static boolean helperProcess() {
        String command = System.getProperty("sun.java.command", "").toLowerCase(Locale.ROOT);
        return command.contains("crashassistant") || command.contains("crash_assistant")
                || command.contains("crash-assistant");
    }

    /**
     * Reads a minimal TOML subset: section headers are skipped, so keys from all tables share one
     * flat namespace, and a later duplicate key overwrites an earlier one. A missing file gives
     * empty properties, and every caller then falls back to its defaults.
     */
    private static Properties loadConfig(Path path) {
        Properties properties = new Properties();
        if (!Files.isRegularFile(path)) {
            return properties;
        }
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) continue;
                int separator = trimmed.indexOf('=');
                // Skips lines with no '=' and lines that begin with '=', since both have no key.
                if (separator <= 0) continue;
                String key = trimmed.substring(0, separator).trim();
                String value = trimmed.substring(separator + 1).trim();
                // Worked case: the line threads = "6" # note yields key threads and value 6,
                // because the inline comment is cut first and the quotes are stripped after.
                int comment = value.indexOf('#');
                if (comment >= 0) value = value.substring(0, comment).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                properties.setProperty(key, value);
            }
        } catch (Exception ignored) {
        }
        return properties;
    }

    /**
     * Clamps the thread count to the range 1 to 8: "16" gives 8, "0" gives 1, and non-numeric text
     * gives 4.
     */
    private static int parseThreads(String value) {
        try {
            return Math.max(1, Math.min(8, Integer.parseInt(value.trim())));
        } catch (RuntimeException ignored) {
            return 4;
        }
    }

    static void setTargetFingerprint(String fingerprint) throws Exception {
        invokeBootstrap("setTargetFingerprint", new Class<?>[] {String.class}, fingerprint);
    }

    /**
     * Loads without initializing; this throws ClassNotFoundException if installBootstrapHooks has
     * not yet put the hooks jar on the bootstrap path.
     */
    static Module hooksModule() throws ClassNotFoundException {
        return Class.forName("com.dralerix.agent.EarlyJarInJarHooks", false, null).getModule();
    }

    private static void installBootstrapHooks(Instrumentation instrumentation, String arguments, Path cacheDir) throws Exception {
        Path agentPath;
        // An agentJar64 or agentJar option overrides the jar location; otherwise the code source
        // of this class is used.
        String explicitJar = decodedOption(arguments, "agentJar");
        if (explicitJar != null) {
            agentPath = Path.of(explicitJar).toAbsolutePath().normalize();
        } else {
            URI location = DralerixAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            agentPath = Path.of(location);
        }
        Path hooksJar = cacheDir.resolve("bootstrap-hooks-v1.jar");
        createBootstrapHooksJar(agentPath, hooksJar);
        // The jar is opened without verification, and bootstrap resolution of the hook classes
        // starts only after the append on the next line.
        bootstrapJar = new JarFile(hooksJar.toFile(), false);
        instrumentation.appendToBootstrapClassLoaderSearch(bootstrapJar);
        Class.forName("com.dralerix.agent.EarlyJarInJarHooks", true, null);
        Class<?> runtimeHooks = Class.forName("com.dralerix.agent.RuntimeTransformationHooks", true, null);
        // Both cache paths are handed to the bootstrap copy of the runtime hooks before any
        // runtime patch transformer is registered.
        runtimeHooks.getMethod("configureModulePackageCache", Path.class)
                .invoke(null, cacheDir.resolve("module-packages-v1.bin"));
        runtimeHooks.getMethod("configureClassByteCache", Path.class)
                .invoke(null, cacheDir.resolve("class-bytes-v1"));
    }

    /**
     * Registers the transformer with retransformation enabled, because classes that were loaded
     * before registration would otherwise never reach it; only the six listed targets that are
     * modifiable are retransformed.
     */
    private static void installRuntimePatches(Instrumentation instrumentation) throws Exception {
        RuntimePatchTransformer transformer = new RuntimePatchTransformer(instrumentation);
        instrumentation.addTransformer(transformer, true);
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            String name = loaded.getName().replace('.', '/');
            if ((name.equals("net/neoforged/accesstransformer/parser/AccessTransformerList")
                    || name.equals("org/spongepowered/asm/util/Bytecode")
                    || name.equals("org/spongepowered/asm/mixin/transformer/MixinProcessor")
                    || name.equals("net/minecraft/resources/ResourceLocation")
                    || name.equals("cpw/mods/cl/ModuleClassLoader")
                    || name.equals("java/lang/module/Resolver"))
                    && instrumentation.isModifiableClass(loaded)) {
                instrumentation.retransformClasses(loaded);
            }
        }
    }

    /**
     * A flag already present as a system property, for example from -D on the command line, wins
     * over the config; voxelShapeCache falls back to aggressiveStartup and then to true.
     */
    private static void configureRuntimeFlags(Properties config) {
        if (System.getProperty("dralerix.runtimePatch.mixinTargetIndex.enabled") == null) {
            System.setProperty("dralerix.runtimePatch.mixinTargetIndex.enabled", config.getProperty("mixinTargetIndex", "true"));
        }
        if (System.getProperty("dralerix.runtimePatch.oculusPath.enabled") == null) {
            System.setProperty("dralerix.runtimePatch.oculusPath.enabled", config.getProperty("oculusPathValidationPatch", "true"));
        }
        if (System.getProperty("dralerix.voxelShapeCache.enabled") == null) {
            System.setProperty("dralerix.voxelShapeCache.enabled",
                    config.getProperty("voxelShapeCache", config.getProperty("aggressiveStartup", "true")));
        }
    }

    private static void createBootstrapHooksJar(Path agentPath, Path target) throws Exception {
        // The jar is written to a .tmp sibling first, so readers of the target path only ever see
        // a finished jar.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        // Entries are matched by prefix, so nested classes such as EarlyJarInJarHooks$1 are copied
        // as well; directory entries are skipped, and no manifest is written.
        String[] prefixes = {
                "com/dralerix/agent/EarlyJarInJarHooks",
                "com/dralerix/agent/RuntimeTransformationHooks",
                "com/dralerix/agent/ClassByteArchive",
                "com/dralerix/agent/ModulePackageIndexStore",
                "com/dralerix/agent/ParentFingerprint",
                "com/dralerix/agent/JarJarIndex",
                "com/dralerix/agent/JarJarIndexStore"
        };
        try (JarFile source = new JarFile(agentPath.toFile(), false);
                JarOutputStream output = new JarOutputStream(Files.newOutputStream(temporary))) {
            Enumeration<JarEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || !matches(entry.getName(), prefixes)) continue;
                output.putNextEntry(new JarEntry(entry.getName()));
                try (InputStream input = source.getInputStream(entry)) {
                    input.transferTo(output);
                }
                output.closeEntry();
            }
        }
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception unsupportedAtomicMove) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is already gone; this only removes it
            // when both moves failed.
            Files.deleteIfExists(temporary);
        }
    }

    private static boolean matches(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * The null loader in Class.forName pins the lookup to the bootstrap copy of the hooks, not to
     * a copy visible through this class's own loader.
     */
    private static Object invokeBootstrap(String methodName, Class<?>[] parameterTypes, Object... arguments) throws Exception {
        Class<?> hooks = Class.forName("com.dralerix.agent.EarlyJarInJarHooks", true, null);
        Method method = hooks.getMethod(methodName, parameterTypes);
        return method.invoke(null, arguments);
    }

    /**
     * Precedence is the gameDir64 or gameDir agent option, then --gameDir in the launch command,
     * then the working directory.
     */
    private static Path resolveGameDirectory(String arguments) {
        String explicitGameDirectory = decodedOption(arguments, "gameDir");
        if (explicitGameDirectory != null) {
            return Path.of(explicitGameDirectory).toAbsolutePath().normalize();
        }
        String command = System.getProperty("sun.java.command", "");
        // The lazy group stops at the next " --letter" option or at the end, so "--gameDir C:\My
        // Game --username x" yields "C:\My Game"; the next line strips escaped backslash-quote
        // pairs only.
        Matcher matcher = Pattern.compile("(?:^|\\s)--gameDir\\s+(.+?)(?=\\s+--[A-Za-z]|$)").matcher(command);
        if (matcher.find()) {
            return Path.of(matcher.group(1).replace("\\\"", "")).toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    /**
     * Arguments use key=value pairs separated by ';'; the first matching key wins, and the value
     * may itself contain '=', for example "mode=early;gameDir=/x".
     */
    private static String option(String arguments, String key) {
        if (arguments == null || arguments.isBlank()) {
            return null;
        }
        for (String part : arguments.split(";")) {
            int separator = part.indexOf('=');
            if (separator > 0 && part.substring(0, separator).trim().equals(key)) {
                return part.substring(separator + 1).trim();
            }
        }
        return null;
    }

    /**
     * Prefers the key64 form, decoded as URL-safe Base64 into UTF-8, so paths containing ';' or
     * '=' can pass through; malformed Base64 is logged and the plain key is used instead.
     */
    static String decodedOption(String arguments, String key) {
        String encoded = option(arguments, key + "64");
        if (encoded != null) {
            try {
                return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                System.err.println("[Dralerix Agent] Ignoring malformed " + key + "64 option");
            }
        }
        return option(arguments, key);
    }
}
