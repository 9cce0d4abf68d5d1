// Stand-in for Fabric Loader's FabricLoader: the run folder (the working directory), its config folder,
// and which mods are present: the platform, each mod whose fabric.mod.json is on the class path, and
// each folder or jar holding a fabric.mod.json in <run folder>/mods, looked up on every question.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /**
     * These ids always count as loaded here, whereas in Fabric Loader fabric-api counts only when
     * that mod is installed.
     */
    private static final Set<String> PLATFORM = Set.of("minecraft", "java", "fabricloader", "fabric-api");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return PLATFORM.contains(id) || modIds().contains(id);
    }

    private Set<String> modIds() {
        Set<String> ids = new HashSet<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    ids.add(modId(in));
                }
            }
            Path mods = getGameDir().resolve("mods");
            if (!Files.isDirectory(mods)) {
                return ids;
            }
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(mods)) {
                for (Path entry : entries) {
                    Path json = entry.resolve("fabric.mod.json");
                    if (Files.isRegularFile(json)) {
                        try (InputStream in = Files.newInputStream(json)) {
                            ids.add(modId(in));
                        }
                    } else if (entry.toString().endsWith(".jar") && Files.isRegularFile(entry)) {
                        try (ZipFile jar = new ZipFile(entry.toFile())) {
                            ZipEntry found = jar.getEntry("fabric.mod.json");
                            if (found != null) {
                                try (InputStream in = jar.getInputStream(found)) {
                                    ids.add(modId(in));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    private static String modId(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
    }
}
