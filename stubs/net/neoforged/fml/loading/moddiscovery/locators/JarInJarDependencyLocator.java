// Stand-in for FML's JarInJarDependencyLocator.
package net.neoforged.fml.loading.moddiscovery.locators;

import java.io.*;
import java.nio.file.*;
import java.util.Optional;
import net.neoforged.neoforgespi.locating.IModFile;

public class JarInJarDependencyLocator {
    protected Optional<InputStream> loadResourceFromModFile(IModFile modFile, Path path) {
        Path resource = modFile.findResource(path.toString());
        try {
            return Files.exists(resource) ? Optional.of(Files.newInputStream(resource)) : Optional.empty();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
