package com.brivono.onix.client;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * {@code /onyx} — the mod's own client-side command root.
 *
 * <ul>
 *   <li>{@code /onyx benchmark} — the in-game perf suite (see {@link OnyxBenchmark}).</li>
 *   <li>{@code /onyx lag-detector} — why-report: the last events, attributed to their likely cause.</li>
 *   <li>{@code /onyx reload} — re-read the config.</li>
 * </ul>
 */
public final class OnixCommands {
    private OnixCommands() {}

    public static void register() {
        // Registered through the callback, so the tree is added whenever the client command
        // dispatcher is built.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommands.literal("onyx")
                    .then(ClientCommands.literal("benchmark").executes(ctx -> {
                        OnyxBenchmark.start(Minecraft.getInstance());
                        // Brigadier treats 1 as one successful execution.
                        return 1;
                    }))
                    .then(ClientCommands.literal("lag-detector").executes(ctx -> {
                        // One chat message per report line, header first and then events from
                        // newest to oldest.
                        for (String line : LagDetective.whyReport())
                            ctx.getSource().sendFeedback(Component.literal(line));
                        return 1;
                    }))
                    .then(ClientCommands.literal("reload").executes(ctx -> {
                        // Flags read on every frame, such as lagDetective, take effect on the next
                        // frame.
                        OnixConfig.load();
                        ctx.getSource().sendFeedback(Component.literal("Onyx config reloaded."));
                        return 1;
                    })));
        });
    }
}
