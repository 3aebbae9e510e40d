/*
 * Answers the launcher's reads of META-INF/jarjar/metadata.json from an index kept on disk, so the
 * mod jars need not be opened. configure starts a background read that fills entries for each jar:
 * it takes a jar's bytes from the saved index when the jar's fingerprint is there, and reads the
 * jar otherwise. The first loadResourceFromModFile call waits for that read in complete. complete
 * decides whether entries may be served, saves them as the new index and deletes the lock file,
 * using targetFingerprint as it stands at that moment.
 */
package com.dralerix.agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class EarlyJarInJarHooks {
    private static final String METADATA = "META-INF/jarjar/metadata.json";
    /**
     * Keyed by parentFingerprint, where a null value records a jar without metadata. It is
     * synchronized because the parallel read puts from several threads.
     */
    private static final Map<String, byte[]> entries = Collections.synchronizedMap(new HashMap<>());
    private static volatile String targetFingerprint;
    private static volatile Future<?> reading;
    private static volatile boolean complete;
    private static boolean serving;
    /**
     * Element 0 is the fingerprint the index was saved under and element 1 maps jar fingerprints
     * to metadata bytes. It is {null, empty map} when the index is missing or holds something
     * else.
     */
    private static Object[] saved;
    private static Path indexFile;

    private EarlyJarInJarHooks() {}

    public static void configure(Path index, int threads, boolean parallelMetadata) {
        indexFile = index;
        saved = RuntimeTransformationHooks.load(index) instanceof Object[] stored ? stored : new Object[] {null, Map.of()};
        File[] parents = mods(Path.of(System.getProperty("dralerix.agent.gameDir")));
        // A parallel stream run inside this pool's task uses this pool, so parallelMetadata=false
        // reads one jar at a time.
        reading = new ForkJoinPool(parallelMetadata ? threads : 1).submit(() -> Arrays.stream(parents).parallel().forEach(jar -> {
            String parent = parentFingerprint(jar);
            // containsKey also covers a saved null, so a jar already known to lack metadata is not
            // opened again.
            if (((Map<?, ?>) saved[1]).containsKey(parent)) {
                entries.put(parent, (byte[]) ((Map<?, ?>) saved[1]).get(parent));
                return;
            }
            // A jar that fails to open gets no key, so lookups for it return null and the launcher
            // reads it itself.
            try (JarFile file = new JarFile(jar, false)) {
                ZipEntry entry = file.getEntry(METADATA);
                entries.put(parent, entry == null ? null : file.getInputStream(entry).readAllBytes());
            } catch (Exception unreadable) {
            }
        }));
    }

    public static void setTargetFingerprint(String fingerprint) {
        targetFingerprint = fingerprint;
    }

    public static Object loadResourceFromModFile(Object parent, Object path) {
        try {
            if (reading == null) return null;
            // Any failure here, including one from the background read, is caught below and
            // returns null, so the patched method falls back to its own body.
            if (!complete) complete();
            String key = parentFingerprint(((Path) parent).toFile());
            // Returning null makes the patched method run its own body; this covers an unserved
            // index, any other path and a jar the read skipped.
            if (!serving || !METADATA.equals(path.toString().replace('\\', '/')) || !entries.containsKey(key)) return null;
            byte[] metadata = entries.get(key);
            // Optional.empty is the locator's answer for a jar without the file. A new stream is
            // built on each call because each caller consumes its own.
            return metadata == null ? Optional.empty() : Optional.of(new ByteArrayInputStream(metadata));
        } catch (Exception failure) {
            System.err.println("[Dralerix Agent] Jar-in-jar index unavailable: " + failure);
            return null;
        }
    }

    private static synchronized void complete() throws Exception {
        if (complete) return;
        reading.get();
        // With no saved fingerprint, every entry was read fresh and can be served. Otherwise the
        // index is served only when the locator class digests as it did when the index was saved.
        serving = saved[0] == null || saved[0].equals(targetFingerprint);
        // hit means every current jar fingerprint was in the saved index, so no jar was opened;
        // one new or touched jar makes it a miss.
        boolean hit = serving && ((Map<?, ?>) saved[1]).keySet().containsAll(entries.keySet());
        RuntimeTransformationHooks.save(indexFile, new Object[] {targetFingerprint, new HashMap<>(entries)});
        System.setProperty("dralerix.agent.cache", hit ? "hit" : "miss");
        Files.deleteIfExists(indexFile.resolveSibling("early-agent.lock"));
        complete = true;
    }

    static File[] mods(Path gameDir) {
        File[] jars = gameDir.resolve("mods").toFile().listFiles((directory, name) -> name.endsWith(".jar"));
        // listFiles gives null when mods is missing or cannot be listed.
        if (jars == null) return new File[0];
        // Sorted so that the same jars always give the same mod-set string in
        // activateRuntimeClassByteCache.
        Arrays.sort(jars);
        return jars;
    }

    static String parentFingerprint(File jar) {
        // Touching or replacing a jar changes its key: for example, "…/beta.jar|512|9000" becomes
        // "…/beta.jar|512|18000" once its modification time moves.
        return jar.toPath().toAbsolutePath().normalize() + "|" + jar.length() + "|" + jar.lastModified();
    }
}
