/*
 * Tests OnixPreLaunch by writing an options.txt, running onPreLaunch directly and reading back the
 * preferredGraphicsBackend line it leaves. Each test starts without options.txt or the one-time
 * marker. The user's onyx.properties is saved before each test and written back after, because one
 * test overwrites it.
 */
package com.brivono.onix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 1: renderer steering in options.txt before the game starts. */
class OnixPreLaunchTest {
    private final Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
    /**
     * The marker records that an OpenGL choice was already migrated once; while it exists, an
     * OpenGL entry is left alone.
     */
    private final Path marker = FabricLoader.getInstance().getConfigDir().resolve(".onyx-backend-once");
    private final Path config = FabricLoader.getInstance().getConfigDir().resolve("onyx.properties");
    private String savedConfig;

    @BeforeEach
    void clean() throws Exception {
        // A missing config is remembered as null, and restore then writes nothing back.
        savedConfig = Files.exists(config) ? Files.readString(config) : null;
        Files.deleteIfExists(options);
        Files.deleteIfExists(marker);
    }

    @AfterEach
    void restore() throws Exception {
        if (savedConfig != null) Files.writeString(config, savedConfig);
        // After every test options.txt is rewritten to steer to Vulkan instead of being deleted,
        // so the game directory ends with a valid backend line.
        Files.writeString(options, "preferredGraphicsBackend:\"vulkan\"\n");
        Files.deleteIfExists(marker);
    }

    /**
     * Passing null leaves options.txt absent, since clean deleted it, which stands for a new
     * install; the result is the file as it is after steering.
     */
    private String steer(String optionsText) throws Exception {
        if (optionsText != null) Files.writeString(options, optionsText);
        new OnixPreLaunch().onPreLaunch();
        return Files.readString(options);
    }

    @Test
    void newInstallDefaultAndMissingKeyBecomeVulkan() throws Exception {
        assertEquals("preferredGraphicsBackend:\"vulkan\"\n", steer(null));
        assertEquals("preferredGraphicsBackend:\"vulkan\"\n", steer("preferredGraphicsBackend:\"default\"\n"));
        // A file without the key keeps its own lines and gets the key appended at the end, so
        // renderDistance:8 stays first.
        assertEquals("renderDistance:8\npreferredGraphicsBackend:\"vulkan\"\n", steer("renderDistance:8\n"));
    }

    @Test
    void openglIsMigratedOnceThenRespected() throws Exception {
        // The first run migrates opengl to vulkan and writes the marker; the second run, with the
        // marker present, returns the opengl line untouched.
        assertTrue(steer("preferredGraphicsBackend:\"opengl\"\n").contains("\"vulkan\""));
        assertTrue(Files.exists(marker));
        assertEquals("preferredGraphicsBackend:\"opengl\"\n", steer("preferredGraphicsBackend:\"opengl\"\n"));
    }

    @Test
    void explicitChoiceIsRespectedAndLongerKeysSkipped() throws Exception {
        String text = "preferredGraphicsBackendX:\"default\"\npreferredGraphicsBackend:\"metal\"\n";
        // The longer key is not the one steered, so only the absent exact key would be appended.
        assertEquals(text, steer(text));
        // No marker appears because no OpenGL migration took place.
        assertFalse(Files.exists(marker));
    }

    @Test
    void preferOpenGlSteersNewAndDefaultToOpenGl() throws Exception {
        // The value is written in upper case, so the test also shows that TRUE is read as true.
        Files.writeString(config, "preferOpenGL=TRUE\n");
        assertEquals("preferredGraphicsBackend:\"opengl\"\n", steer(null));
        assertEquals("preferredGraphicsBackend:\"opengl\"\n", steer("preferredGraphicsBackend:\"default\"\n"));
        assertEquals("preferredGraphicsBackend:\"opengl\"\n", steer("preferredGraphicsBackend:\"opengl\"\n"));
        // Steering to OpenGL because of the preference is not a migration, so the marker stays
        // absent.
        assertFalse(Files.exists(marker));
    }
}
