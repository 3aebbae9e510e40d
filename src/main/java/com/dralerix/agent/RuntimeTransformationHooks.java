/*
 * Static hooks called by the patched launcher and JDK code, together with the disk caches behind
 * them. One cache maps a loader's input class bytes to their transformed output; it lives in a
 * directory that is emptied when the set of mod jars changes. The other keeps digests of module
 * graphs whose export check already passed, so the check can be skipped for them. load, save and
 * write serialize values to files and swallow failures, so a missing or unreadable cache only
 * means the work is redone.
 */
package com.dralerix.agent;

import java.io.*;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ResolvedModule;
import java.lang.reflect.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class RuntimeTransformationHooks {
    /**
     * Digests of read graphs that ran checkExportSuppliers to completion.
     */
    private static final Set<Object> modulePackages = ConcurrentHashMap.newKeySet();
    private static volatile Path modulePackageFile, classByteDirectory;
    private static volatile Method transform;

    private RuntimeTransformationHooks() {}

    public static void configureModulePackageCache(Path file) {
        if (load(file) instanceof Set<?> saved) modulePackages.addAll(saved);
        modulePackageFile = file;
    }

    public static void configureClassByteCache(Path directory) {
        classByteDirectory = directory;
    }

    public static void activateRuntimeClassByteCache(Path gameDir) throws IOException {
        // The sorted jars' fingerprints in list form; adding, removing or touching any jar changes
        // the string.
        String modSet = Arrays.stream(EarlyJarInJarHooks.mods(gameDir)).map(EarlyJarInJarHooks::parentFingerprint).toList().toString();
        Path stamp = classByteDirectory.resolve("mod-set");
        if (!modSet.equals(load(stamp))) {
            File[] stale = classByteDirectory.toFile().listFiles();
            // Deletes every file in the directory, the old stamp included, so no entry from
            // another mod set survives. listFiles gives null when the directory does not exist
            // yet.
            for (File file : stale == null ? new File[0] : stale) file.delete();
            Files.createDirectories(classByteDirectory);
            save(stamp, modSet);
        }
    }

    public static byte[] maybeTransformClassBytes(Object loader, byte[] bytes, String name, String context) throws Throwable {
        // Keyed by class name plus the SHA-256 of the incoming bytes, but not by context. Entries
        // are dropped only by activateRuntimeClassByteCache.
        Path cached = classByteDirectory.resolve(name + "-" + digest(bytes));
        if (Files.isRegularFile(cached)) return Files.readAllBytes(cached);
        // Resolved once. It walks up from the loader's class, which may be a subclass, to
        // ModuleClassLoader, where the method is declared.
        if (transform == null) {
            Class<?> type = loader.getClass();
            while (!type.getName().equals("cpw.mods.cl.ModuleClassLoader")) type = type.getSuperclass();
            Method method = type.getDeclaredMethod("maybeTransformClassBytes", byte[].class, String.class, String.class);
            method.setAccessible(true);
            transform = method;
        }
        try {
            byte[] transformed = (byte[]) transform.invoke(loader, bytes, name, context);
            write(cached, transformed);
            return transformed;
        } catch (InvocationTargetException failure) {
            // Rethrows what the transformer threw instead of the reflection wrapper, and caches
            // nothing for that class.
            throw failure.getCause();
        }
    }

    public static Object checkExportSuppliers(Object graph) throws Exception {
        // Returning any non-null value makes the patched Resolver return at once, while null lets
        // it run the check.
        if (!modulePackages.contains(digest(graph))) return null;
        System.setProperty("dralerix.modulePackageCache", "hit");
        return graph;
    }

    public static synchronized void exportSuppliersChecked(Object graph) throws Exception {
        System.setProperty("dralerix.modulePackageCache", "miss");
        // Saves only when the digest is new, writing a copy of the set.
        if (modulePackages.add(digest(graph))) save(modulePackageFile, new HashSet<>(modulePackages));
    }

    @SuppressWarnings("unchecked")
    private static String digest(Object graph) throws Exception {
        List<String> modules = new ArrayList<>();
        ((Map<ResolvedModule, Set<ResolvedModule>>) graph).forEach((module, reads) -> {
            ModuleDescriptor descriptor = module.reference().descriptor();
            // Exports and packages pass through TreeSet, reads are sorted, and the module strings
            // are sorted below, so the digest does not depend on map or set iteration order.
            modules.add(descriptor.toNameAndVersion() + descriptor.modifiers() + new TreeSet<>(descriptor.exports())
                    + new TreeSet<>(descriptor.packages()) + reads.stream().map(ResolvedModule::name).sorted().toList());
        });
        Collections.sort(modules);
        return digest(modules.toString().getBytes());
    }

    public static String digest(byte[] bytes) throws Exception {
        // Lower-case hex, 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static Object load(Path file) {
        try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(file))) {
            // Any failure, such as a missing file, a corrupt stream or a class that no longer
            // matches, returns null, which callers treat as no cache.
            return input.readObject();
        } catch (Exception missingOrStale) {
            return null;
        }
    }

    static void save(Path file, Object value) throws IOException {
        // Serializing to memory first means a value that cannot be serialized throws before the
        // file is touched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(value);
        }
        write(file, bytes.toByteArray());
    }

    private static void write(Path file, byte[] bytes) {
        try {
            // The temporary file sits in the target's directory so the atomic move stays on one
            // file system. Readers see either the old file or the whole new one, and on an
            // IOException the old file stays.
            Files.move(Files.write(Files.createTempFile(file.getParent(), "dralerix", ".tmp"), bytes), file, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException cacheStaysAsItWas) {
        }
    }
}
