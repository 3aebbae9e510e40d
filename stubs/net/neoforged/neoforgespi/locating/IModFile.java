// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/**
 * Only two of the real interface's methods.
 */
public interface IModFile {
    Path getFilePath();

    Path findResource(String... pathName);
}
