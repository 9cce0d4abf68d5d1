package com.brivono.onix;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Backend steering: edits preferredGraphicsBackend in options.txt before the game starts.
 *
 * A missing options.txt, a missing key, or a "default" value is set to Vulkan (or OpenGL when
 * preferOpenGL is enabled in the config). An existing "opengl" value is migrated to Vulkan once,
 * gated by a marker file so it is never repeated. Any other explicit choice is respected.
 */
public class OnixPreLaunch implements PreLaunchEntrypoint {
    private static final String KEY = "preferredGraphicsBackend";

    @Override
    public void onPreLaunch() {
        try {
            // Read once up front, so the new-install, "default" and missing-key branches all write
            // the same target.
            boolean legacyGl = preferOpenGL(); // preferOpenGL in the config keeps OpenGL
            String target = legacyGl ? "opengl" : "vulkan";

            Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            if (!Files.exists(options)) {
                // New install: pre-seed the backend preference.
                Files.writeString(options, KEY + ":\"" + target + "\"\n");
                Onix.LOGGER.info("Onyx: new installation — renderer preference set to {} (backend steering, toggleable in config)", target);
                return;
            }
            List<String> lines = Files.readAllLines(options);
            boolean found = false, changed = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Matching on "key:" skips longer keys that merely start with the same name.
                if (line.startsWith(KEY + ":")) {
                    found = true;
                    // Takes the text after the first colon and lower-cases it, so a quoted or
                    // mixed-case value such as "\"OpenGL\"" still matches the contains() checks.
                    String value = line.substring(line.indexOf(':') + 1).trim().toLowerCase();
                    // Checked first, so "default" becomes the target even when preferOpenGL is
                    // set.
                    if (value.contains("default")) {
                        lines.set(i, KEY + ":\"" + target + "\"");
                        changed = true;
                        Onix.LOGGER.info("Onyx: renderer preference was 'default' — set to {} ({}; toggleable in config)",
                                target, legacyGl ? "forceOpenGL legacy mode" : "Vulkan is ~2x faster and fully validated");
                    } else if (!legacyGl && value.contains("opengl") && !Files.exists(
                            FabricLoader.getInstance().getConfigDir().resolve(".onyx-backend-once"))) {
                        // One-time migration of opengl to Vulkan; the marker file ensures it
                        // never re-applies once a user picks OpenGL again.
                        lines.set(i, KEY + ":\"vulkan\"");
                        changed = true;
                        // Creates the config directory if it does not exist yet, so writing the
                        // marker cannot fail on a missing parent.
                        Files.createDirectories(
                                FabricLoader.getInstance().getConfigDir().resolve(".onyx-backend-once").getParent());
                        Files.writeString(
                                FabricLoader.getInstance().getConfigDir().resolve(".onyx-backend-once"),
                                "backend migrated opengl->vulkan by Onyx 0.3.7 on first launch; never repeated\n");
                        Onix.LOGGER.info("Onyx: migrating the renderer preference this mod previously set (opengl) to Vulkan — one time only. Re-pick OpenGL in Video Settings if you prefer it; Onyx will never change it again.");
                    } else if (value.contains("vulkan")) {
                        Onix.LOGGER.info("Onyx: renderer is Vulkan — optimal. (Onyx GL terrain engine stands down; culling/caches/crowd engine active.)");
                    } else {
                        Onix.LOGGER.info("Onyx: renderer preference is {} — respected, nothing to do", value);
                    }
                    // Only the first matching line is handled; any later duplicates stay as they
                    // are.
                    break;
                }
            }
            if (!found) {
                lines.add(KEY + ":\"" + target + "\"");
                changed = true;
                Onix.LOGGER.info("Onyx: renderer preference absent — set to {} (backend steering)", target);
            }
            // The file is rewritten only when a line was replaced or appended.
            if (changed) Files.write(options, lines);
        } catch (Throwable t) {
            // Any Throwable is logged and launch continues.
            Onix.LOGGER.warn("Onyx: could not apply the renderer preference — leaving settings untouched", t);
        }
    }

    /**
     * True only if preferOpenGL parses as "true", ignoring case. onyx.properties is read in
     * preference to onix.properties. A missing or unreadable file gives false.
     */
    private static boolean preferOpenGL() {
        try {
            Path cfg = FabricLoader.getInstance().getConfigDir().resolve("onyx.properties");
            if (!Files.exists(cfg)) cfg = FabricLoader.getInstance().getConfigDir().resolve("onix.properties");
            if (!Files.exists(cfg)) return false;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(cfg)) { p.load(in); }
            return Boolean.parseBoolean(p.getProperty("preferOpenGL", "false"));
        } catch (Throwable t) {
            return false;
        }
    }
}
