// Stand-in for Fabric Loader's game class loader (Knot): every game, mod and test class is loaded
// here and passed through the mixin transformer; the JDK, Mixin/ASM, MixinExtras, JUnit, the test
// runner and this launcher come from the parent. Also usable as -Djava.system.class.loader.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class TransformingLoader extends ClassLoader {
    /** Loaded by the parent, with the JDK (whose classes the parent finds in the jrt image). */
    private static final String[] OUTSIDE = {"host.", "org.spongepowered.", "org.objectweb.asm.",
            "com.llamalad7.mixinextras.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven."};

    /** Set by the launch once Mixin is in its DEFAULT phase; classes the preLaunch entrypoints load come as they are. */
    volatile IMixinTransformer transformer;
    /** The folders and jars of the mods found in the run folder's mods, set by the launch. */
    volatile ClassLoader mods;

    public TransformingLoader(ClassLoader parent) {
        super("game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (outside(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                IMixinTransformer mixins = transformer;
                if (bytes == null && mixins != null) {
                    // A class Mixin generates, such as the renamed copy of a mixin's nested class.
                    bytes = mixins.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                } else if (bytes != null) {
                    Launch.boot(); // the first class defined here starts the launch: under Surefire, a test class
                    mixins = transformer;
                    if (mixins != null) {
                        bytes = mixins.transformClassBytes(name, name, bytes);
                    }
                }
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected URL findResource(String name) {
        ClassLoader modFiles = mods;
        return modFiles != null ? modFiles.getResource(name) : null;
    }

    private static boolean outside(String name) {
        for (String prefix : OUTSIDE) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The class file from the class path, or null for a JDK class or one the class path lacks. */
    private byte[] classBytes(String name) throws ClassNotFoundException {
        URL url = getResource(name.replace('.', '/') + ".class");
        if (url == null || url.getProtocol().equals("jrt")) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
