// Stand-in for the game's start under NeoForge: runs the launch steps that the agent speeds up, in the game's order,
// and prints what it saw. It extends the locator only to reach its protected method, as FML does.
package net.minecraft.client.main;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.lang.module.*;
import java.nio.file.*;
import java.util.*;
import net.neoforged.accesstransformer.parser.AccessTransformerList;
import org.objectweb.asm.Type;

public class Main extends net.neoforged.fml.loading.moddiscovery.locators.JarInJarDependencyLocator {
    static int transformed, reads;

    public static void main(String[] args) throws Exception {
        List<String> arguments = List.of(args);
        // The real game has no --attach switch. Here it loads the agent into this same JVM, which
        // the test's -Djdk.attach.allowAttachSelf=true permits.
        if (arguments.contains("--attach")) {
            com.sun.tools.attach.VirtualMachine.attach(String.valueOf(ProcessHandle.current().pid()))
                    .loadAgent(Path.of("target/dralerix-agent.jar").toAbsolutePath().toString(), arguments.get(arguments.indexOf("--attach") + 1));
        }
        var jars = new TreeSet<Path>();
        Files.newDirectoryStream(Path.of(arguments.get(arguments.indexOf("--gameDir") + 1), "mods"), "*.jar").forEach(jars::add);
        var accessTransformers = new AccessTransformerList();
        for (Path jar : jars) {
            FileSystem files = FileSystems.newFileSystem(jar);
            var metadata = new Main().loadResourceFromModFile(new net.neoforged.neoforgespi.locating.IModFile() {
                public Path getFilePath() { return jar; }
                public Path findResource(String... pathName) { reads++; return files.getPath(pathName[0]); }
            }, Path.of("META-INF/jarjar/metadata.json"));
            System.out.println("jar-in-jar " + jar.getFileName() + ": " + (metadata.isEmpty() ? "none" : new String(metadata.get().readAllBytes())));
            if (Files.exists(files.getPath("META-INF/accesstransformer.cfg"))) accessTransformers.loadFromPath(files.getPath("META-INF/accesstransformer.cfg"));
        }
        System.out.println("jar reads: " + reads);
        var finder = ModuleFinder.of(jars.toArray(Path[]::new));
        var mods = ModuleLayer.boot().configuration().resolve(finder, ModuleFinder.of(), finder.findAll().stream().map(mod -> mod.descriptor().name()).toList());
        var loader = new cpw.mods.cl.ModuleClassLoader("mods", mods, List.of()) {
            protected byte[] maybeTransformClassBytes(byte[] bytes, String name, String context) {
                transformed++;
                // Unlike a real transformer, this one only swaps the bytes of "original" for
                // "modified" and counts its calls.
                return new String(bytes, ISO_8859_1).replace("original", "modified").getBytes(ISO_8859_1);
            }
        };
        for (ResolvedModule mod : mods.modules()) System.out.println(mod.name() + ".Mod " + loader.loadClass(mod.name() + ".Mod").getField("STATE").get(null));
        System.out.println("transformed: " + transformed + "\naccess transformers: " + accessTransformers.getTransformersForTarget(Type.getType(Main.class))
                + accessTransformers.getTransformersForTarget(Type.getType(String.class)) + ", scans " + AccessTransformerList.scans);
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("dralerix.")).sorted()
                .forEach(name -> System.out.println(name + "=" + System.getProperty(name)));
    }
}
