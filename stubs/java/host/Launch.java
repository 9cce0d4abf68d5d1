// Stand-in for Fabric Loader's launch, in the game's order: read every fabric.mod.json on the class
// path and in each folder or jar of <run folder>/mods, run the preLaunch entrypoints, start Mixin
// (MixinHost) with the mods' mixin configs and MixinExtras, then run the main entrypoints; the client
// runs the client entrypoints through startClient once it is built. Game and mod classes load through
// one TransformingLoader; starting the game itself is left to Main (the session) or JUnitLaunch (tests).
package host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launch {
    private static TransformingLoader loader;
    private static boolean started;
    private static Throwable failure;
    private static List<JsonObject> mods;

    private Launch() {
    }

    /** The transforming loader, after the launch (up to the client entrypoints) has run. */
    public static TransformingLoader loader() {
        boot();
        return loader;
    }

    /** Runs the launch once; later calls, and calls made by the launch itself, return at once. */
    public static synchronized void boot() {
        if (failure != null) {
            throw new IllegalStateException("the launch failed", failure);
        }
        if (started) {
            return;
        }
        started = true;
        try {
            loader = ClassLoader.getSystemClassLoader() instanceof TransformingLoader system
                    ? system : new TransformingLoader(Launch.class.getClassLoader());
            List<JsonObject> mods = readMods();
            runEntrypoints(mods, "preLaunch", "net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint", "onPreLaunch");
            startMixin(mods);
            runEntrypoints(mods, "main", "net.fabricmc.api.ModInitializer", "onInitialize");
            Launch.mods = mods;
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        }
    }

    /** Called by the client at the end of its constructor, as Fabric's hook in the game does: the client entrypoints. */
    public static void startClient() {
        runEntrypoints(mods, "client", "net.fabricmc.api.ClientModInitializer", "onInitializeClient");
    }

    private static List<JsonObject> readMods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(Launch.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
            List<URL> roots = new ArrayList<>();
            Path folder = Path.of("mods").toAbsolutePath();
            if (Files.isDirectory(folder)) {
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
                    for (Path entry : entries) {
                        URL root = entry.toUri().toURL();
                        URL json = new URL(Files.isDirectory(entry) ? root + "fabric.mod.json" : "jar:" + root + "!/fabric.mod.json");
                        try (Reader in = new InputStreamReader(json.openStream(), StandardCharsets.UTF_8)) {
                            mods.add(JsonParser.parseReader(in).getAsJsonObject());
                            roots.add(root);
                        } catch (IOException notAMod) {
                            // a file or folder without fabric.mod.json
                        }
                    }
                }
            }
            loader.mods = new URLClassLoader(roots.toArray(URL[]::new), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private static void startMixin(List<JsonObject> mods) {
        MixinBootstrap.init();
        IMixinTransformer transformer = MixinHost.transformerFactory.createTransformer(); // MixinExtras needs it
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move Mixin to its DEFAULT phase", e);
        }
        loader.transformer = transformer;
    }

    private static void runEntrypoints(List<JsonObject> mods, String key, String type, String method) {
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                try {
                    Object entrypoint = Class.forName(name.getAsString(), true, loader).getConstructor().newInstance();
                    Class.forName(type, true, loader).getMethod(method).invoke(entrypoint);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(key + " entrypoint " + name.getAsString() + " failed", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot run " + key + " entrypoint " + name.getAsString(), e);
                }
            }
        }
    }
}
