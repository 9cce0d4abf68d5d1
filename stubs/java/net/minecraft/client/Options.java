// Stand-in for Minecraft's Options: the few video options read from options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A value that is not a whole number makes this constructor throw, and so does a read error;
 * Minecraft's options loader catches errors while reading options.txt and logs them instead.
 */
public class Options {
    private final OptionInstance<Integer> renderDistance;
    private final OptionInstance<Boolean> enableVsync;
    private final OptionInstance<Integer> framerateLimit;
    private final String graphicsBackend;

    public Options(Path file) {
        Map<String, String> values = new HashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) values.put(line.substring(0, colon), line.substring(colon + 1).replace("\"", "").trim());
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        renderDistance = new OptionInstance<>(Integer.parseInt(values.getOrDefault("renderDistance", "8")));
        enableVsync = new OptionInstance<>(Boolean.parseBoolean(values.getOrDefault("enableVsync", "true")));
        framerateLimit = new OptionInstance<>(Integer.parseInt(values.getOrDefault("maxFps", "120")));
        graphicsBackend = values.getOrDefault("preferredGraphicsBackend", "default");
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    /** "opengl" when options.txt asks for it, else "vulkan" (the game's default). */
    public String graphicsBackend() {
        return graphicsBackend.equalsIgnoreCase("opengl") ? "opengl" : "vulkan";
    }
}
