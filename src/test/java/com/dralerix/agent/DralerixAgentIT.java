/*
 * Integration tests that start Main in separate JVMs with the built agent jar and check what they
 * print. Before any test, the shared game directory is started three times: fresh, unchanged, and
 * after one mod jar is touched. Most tests assert on those three outputs; the rest build their own
 * game directories under it. The agent jar path target/ is relative to the working directory.
 */
package com.dralerix.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.jar.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.*;

class DralerixAgentIT {
    /**
     * JIJ holds the lines Main prints when alpha.jar has no metadata and beta.jar's metadata is
     * {}.
     */
    static final String AGENT = "-javaagent:target/dralerix-agent.jar", JIJ = "alpha.jar: none\njar-in-jar beta.jar: {}";
    @TempDir
    static Path game;
    static String first, second, touched;

    @BeforeAll
    static void startTwiceThenAfterAModJarChanges() throws Exception {
        first = start(mods(game, "jarJarThreads = 2\nparallelJarJarMetadata = true", "alpha", "beta"), AGENT);
        second = start(game, AGENT);
        // Moving beta.jar's modification time 9000 ms past now changes its fingerprint, and with
        // it the mod set, while alpha.jar keeps its own.
        Files.setLastModifiedTime(game.resolve("mods/beta.jar"), FileTime.fromMillis(System.currentTimeMillis() + 9000));
        touched = start(game, AGENT);
    }

    static Path mods(Path game, String config, String... mods) throws Exception {
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve("dralerix-client.toml"), config);
        for (String mod : mods) {
            // gamma.jar also gets package alpha, so alpha.jar and gamma.jar together split a
            // package.
            String name = mod.replace("gamma", "alpha");
            try (var jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(game.resolve("mods")).resolve(mod + ".jar")))) {
                ClassWriter writer = new ClassWriter(0);
                writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name + "/Mod", null, "java/lang/Object", null);
                // The constant "original" is 8 bytes long, like "modified", so Main's byte
                // replacement keeps the class file's lengths valid.
                writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "STATE", "Ljava/lang/String;", null, "original");
                jar.putNextEntry(new JarEntry(name + "/Mod.class"));
                jar.write(writer.toByteArray());
                // beta gets jar-in-jar metadata, and every other jar gets an access transformer
                // line targeting Main.
                jar.putNextEntry(new JarEntry(name.equals("beta") ? "META-INF/jarjar/metadata.json" : "META-INF/accesstransformer.cfg"));
                jar.write((name.equals("beta") ? "{}" : "public net.minecraft.client.main.Main scans").getBytes());
            }
        }
        return game;
    }

    static String start(Path game, String... arguments) throws Exception {
        var command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.attach.allowAttachSelf=true",
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--gameDir", game.toString()));
        // Arguments starting with - but not -- are JVM options and go at index 1, right after the
        // java executable. The rest, such as --attach and its value, follow the game's own
        // arguments.
        for (String argument : arguments) command.add(argument.startsWith("--") || !argument.startsWith("-") ? command.size() : 1, argument);
        // Stderr is merged so agent messages are matched too; reading to the end of the stream
        // waits until the process closes its output.
        return new String(new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream().readAllBytes());
    }

    static void has(String output, String... expected) {
        for (String text : expected) assertTrue(output.contains(text), text + " not in:\n" + output);
    }

    @Test
    void earlyAgentTakesItsGameDirFromItsOptionsElseFromTheCommandLine() throws Exception {
        // Ending with a newline stops "gameDir=" plus game from also matching a longer path such
        // as game/other.
        has(first, "Early NeoForge runtime optimization active", "agent.active=true", "gameDir=" + game + "\n");
        Path other = mods(game.resolve("other"), "");
        // The gameDir64 option carries the URL-safe Base64 of another directory and must take
        // precedence over --gameDir.
        has(start(game, AGENT + "=gameDir64=" + Base64.getUrlEncoder().encodeToString(other.toString().getBytes())), "gameDir=" + other + "\n");
    }

    @Test
    void jarInJarIndexAnswersUntilAModJarChanges() {
        has(first, JIJ, "cache=miss");
        // "jar reads: 0" shows findResource was never called, so all metadata came from the index.
        has(second, JIJ, "jar reads: 0", "cache=hit");
        has(touched, JIJ, "cache=miss");
        assertTrue(Files.exists(game.resolve("cache/dralerix/early/jij-index-v1.bin")));
        assertFalse(Files.exists(game.resolve("cache/dralerix/early/early-agent.lock")));
    }

    @Test
    void classByteCacheServesTheSameModSet() {
        has(first, "alpha.Mod modified", "transformed: 2");
        // The class is still modified though the transformer ran 0 times, so its bytes came from
        // the cache. After the touch, the cache is emptied and both classes are transformed again.
        has(second, "alpha.Mod modified", "transformed: 0");
        has(touched, "transformed: 2");
    }

    @Test
    void modulePackageCacheAnswersAKnownGraphButNeverASplitPackage() throws Exception {
        has(first, "modulePackageCache=miss");
        has(second, "modulePackageCache=hit");
        // The split directory is started once first, so the second start still throwing shows that
        // a failed check left nothing to reuse.
        start(mods(game.resolve("split"), "", "alpha", "gamma"), AGENT);
        has(start(game.resolve("split"), AGENT), "ResolutionException");
    }

    @Test
    void accessTransformerPatchKeepsTheTransformersAndSkipsTheScanForUntargetedClasses() {
        // Main's transformer comes back, while untargeted String returns {} without scanning,
        // leaving 1 scan for the 2 calls.
        has(first, "access transformers: {scans=public}{}, scans 1");
    }

    @Test
    void leftoverLockAndSwitchesLeaveTheGameUntouched() throws Exception {
        Path dir = mods(game.resolve("lock"), "", "alpha");
        Files.writeString(Files.createDirectories(dir.resolve("cache/dralerix/early")).resolve("early-agent.lock"), "");
        // A leftover lock bypasses the agent for one start only; the next start is optimized
        // again.
        has(start(dir, AGENT), "Previous early startup did not complete; bypassing once");
        has(start(dir, AGENT), "optimization active");
        for (String config : List.of("enabled = false", "earlyAgent = false", "")) {
            // Each config gets a fresh directory nested in the last. The empty config is switched
            // off by -Ddralerix.disable=true instead, and no run may log or create a cache.
            String output = start(dir = mods(dir.resolve("off"), config, "alpha"), AGENT, "-Ddralerix.disable=" + config.isEmpty());
            assertFalse(output.contains("[Dralerix Agent]") || Files.exists(dir.resolve("cache")), output);
        }
    }

    @Test
    void runtimeAgentAttachesToTheRunningGame() throws Exception {
        Path dir = mods(game.resolve("attach"), "", "alpha");
        has(start(dir, "--attach", "gameDir=" + dir), "Runtime NeoForge transformer optimization active");
        // The second attach finds the class bytes cached by the first.
        has(start(dir, "--attach", "gameDir=" + dir), "runtimeAgent.active=true", "transformed: 0");
        has(start(dir, "--attach", "gameDir=" + dir + ";mode=early"), "Early NeoForge transformer optimization active", "agent.active=true");
        // A gameDir pointing at a jar file makes cache-directory creation fail; the agent must
        // report it and the game must still finish.
        has(start(dir, "--attach", "gameDir=" + dir.resolve("mods/alpha.jar")), "detail=java.nio.file.FileSystemException",
                "stage=create-cache-directory\ndralerix.runtimeAgent.status=failed", "access transformers");
    }
}
