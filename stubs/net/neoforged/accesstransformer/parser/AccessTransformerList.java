// Stand-in for AccessTransformers' AccessTransformerList: "access class member" lines; scans counts the full scans.
package net.neoforged.accesstransformer.parser;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;
import org.objectweb.asm.Type;

public class AccessTransformerList {
    /**
     * scans has no counterpart in the real class; it counts full scans for the test.
     */
    public static int scans;
    private final List<String[]> entries = new ArrayList<>();

    public void loadFromPath(Path path) throws Exception {
        for (String line : Files.readAllLines(path)) entries.add(line.split(" "));
    }

    public boolean containsClassTarget(Type type) {
        return entries.stream().anyMatch(entry -> entry[1].equals(type.getClassName()));
    }

    public Map<String, String> getTransformersForTarget(Type type) {
        scans++;
        return entries.stream().filter(entry -> entry[1].equals(type.getClassName())).collect(Collectors.toMap(entry -> entry[2], entry -> entry[0]));
    }
}
