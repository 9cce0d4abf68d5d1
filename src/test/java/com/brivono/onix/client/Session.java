package com.brivono.onix.client;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** What the client tests share: config lines set as a person edits the file, and the defaults put back on leaving. */
final class Session {
    private Session() {
    }

    /** Writes these lines as the whole config file. */
    static void write(String... lines) throws Exception {
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("onyx.properties"), String.join("\n", lines));
    }

    /** Writes the config lines and reloads them as /onyx reload does. */
    static void config(Minecraft mc, String... lines) throws Exception {
        write(lines);
        Main.command(mc, "/onyx reload");
    }

    /** Leaves the world and loads the default config. */
    static void leave(Minecraft mc) throws Exception {
        mc.disconnect();
        write();
        OnixConfig.load();
    }
}
