// Stand-in for securejarhandler's cpw.mods.cl.ModuleClassLoader.
package cpw.mods.cl;

import java.io.IOException;
import java.lang.module.*;
import java.util.List;

public class ModuleClassLoader extends ClassLoader {
    private final Configuration configuration;

    /**
     * parentLayers is ignored here, while the real loader uses the parent layers to find classes
     * it delegates to.
     */
    public ModuleClassLoader(String name, Configuration configuration, List<ModuleLayer> parentLayers) {
        super(name, getSystemClassLoader());
        this.configuration = configuration;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (ResolvedModule module : configuration.modules()) {
            try (ModuleReader reader = module.reference().open()) {
                if (reader.find(name.replace('.', '/') + ".class").isPresent()) return readerToClass(reader, module.reference(), name);
            } catch (IOException exception) {
                throw new ClassNotFoundException(name, exception);
            }
        }
        throw new ClassNotFoundException(name);
    }

    protected byte[] getClassBytes(ModuleReader reader, ModuleReference ref, String name) throws IOException {
        return reader.open(name.replace('.', '/') + ".class").get().readAllBytes();
    }

    private Class<?> readerToClass(ModuleReader reader, ModuleReference ref, String name) throws IOException {
        byte[] bytes = maybeTransformClassBytes(getClassBytes(reader, ref, name), name, null);
        return defineClass(name, bytes, 0, bytes.length);
    }

    protected byte[] maybeTransformClassBytes(byte[] bytes, String name, String context) {
        return bytes;
    }
}
