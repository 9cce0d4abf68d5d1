// Stand-in for Minecraft's Minecraft: the client, its frame loop and the single-player connection.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font = new Font();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final Gui gui;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final LevelRenderer levelRenderer;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public boolean wireframe;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private CommandDispatcher<FabricClientCommandSource> commands;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private int fps, framesThisSecond;
    private long secondStart;
    private long stallMillis;
    private long lastFrameEnd;
    private long lastServerTick;
    private double gpuUtilization = Double.NaN;

    public Minecraft() {
        instance = this;
        host.Launch.startClient(); // Fabric's hook: the client entrypoints, before the game sets itself up
        options = new Options(Path.of("options.txt"));
        RenderSystem.initRenderer(options.graphicsBackend());
        gui = new Gui(this);
        levelRenderer = new LevelRenderer(this);
        gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task at the start of the next frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public int getFps() {
        return fps;
    }

    /** GPU busy share in percent: the last frame's render and device time over its whole time; NaN while the GPU
     *  utilization debug entry is off, as the game runs its timer query only then. */
    public double getGpuUtilization() {
        return gpuUtilization;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The multiplayer server played on; null in single-player. */
    public ServerData getCurrentServer() {
        return null;
    }

    public Entity getCameraEntity() {
        return player;
    }

    /** Opens single-player world name: spawn chunks, the player at 0.5 64 0.5, client commands, join event. */
    public void joinWorld(String name) {
        if (connection != null) disconnect();
        level = new ClientLevel(levelRenderer);
        singleplayerServer = new IntegratedServer(name, level);
        int r = options.renderDistance().get();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) level.getChunkSource().replaceWithPacketData(x, z);
        levelRenderer.setLevel(level);
        player = new LocalPlayer(this, level);
        player.setPos(0.5, 64.0, 0.5);
        level.addEntity(player);
        connection = new ClientPacketListener(level);
        commands = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            callback.register(commands, level);
        }
        gameRenderer.clearPostEffect();
        for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
            listener.onPlayReady(connection, connection, this);
        }
    }

    /** Leaves the world: the disconnect event, then the world is dropped. */
    public void disconnect() {
        if (connection == null) return;
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(connection, this);
        }
        connection = null;
        commands = null;
        player = null;
        level = null;
        singleplayerServer = null;
        levelRenderer.setLevel(null);
        particleEngine.clearParticles();
    }

    /** Runs a client command typed in chat (without the slash); errors go to the chat. */
    public void sendCommand(String command) {
        if (commands == null) {
            System.out.println("(not in a world: no chat)");
            return;
        }
        try {
            commands.execute(command, new FabricClientCommandSource(this));
        } catch (CommandSyntaxException e) {
            gui.getChat().addMessage(Component.literal(e.getMessage()));
        }
    }

    /** Makes the next frame take ms longer: it sleeps once before rendering. */
    public void stallNextFrame(long ms) {
        stallMillis = ms;
    }

    /** One frame, held to the options' frame rate limit (260 and above: unlimited). */
    public void runTick(boolean renderLevel) {
        long frameStart = System.nanoTime();
        RenderSystem.pollEvents();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tick();
        if (stallMillis > 0) {
            try {
                Thread.sleep(stallMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            stallMillis = 0;
        }
        long renderStart = System.nanoTime();
        gameRenderer.render(deltaTracker, renderLevel);
        VulkanGpuSurface surface = RenderSystem.getDevice().surface();
        surface.acquireNextTexture();
        RenderSystem.getDevice().createCommandEncoder().submit();
        surface.present();
        long rendered = System.nanoTime();
        int limit = options.framerateLimit().get();
        long wait;
        while (limit < 260 && (wait = frameStart + 1_000_000_000L / limit - System.nanoTime()) > 0) LockSupport.parkNanos(wait);
        long now = System.nanoTime();
        DebugScreenEntryStatus gpuEntry = debugEntries.getStatus(DebugScreenEntries.GPU_UTILIZATION);
        boolean measured = gpuEntry == DebugScreenEntryStatus.ALWAYS_ON
                || gpuEntry == DebugScreenEntryStatus.IN_OVERLAY && debugEntries.isOverlayVisible();
        gpuUtilization = measured && lastFrameEnd > 0 ? 100.0 * (rendered - renderStart) / (now - lastFrameEnd) : Double.NaN;
        lastFrameEnd = now;
        framesThisSecond++;
        if (now - secondStart >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStart = now;
        }
    }

    /** One client tick: entities (and their inside-block effects), block entities, particles, light, then the
     *  integrated server when its tick is due. */
    public void tick() {
        if (level == null) return;
        InsideBlockEffectApplier.StepBasedCollector.resetStats();
        for (Entity entity : new ArrayList<>(level.entitiesForRendering())) {
            entity.tick();
            entity.applyEffectsFromBlocks();
        }
        for (BlockEntity blockEntity : level.blockEntities()) blockEntity.tick();
        particleEngine.tick();
        level.getLightEngine().runLightUpdates();
        if (System.nanoTime() - lastServerTick >= 50_000_000L) { // the server keeps its own pace: 20 ticks a second
            lastServerTick = System.nanoTime();
            singleplayerServer.tickServer();
        }
    }
}
