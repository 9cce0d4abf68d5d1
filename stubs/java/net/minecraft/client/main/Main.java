// Stand-in for Minecraft's client main: starts the client and runs the console session of HOST.md,
// one command a line from standard input.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Reads one command per line from standard input and drives the client with it, printing what the
 * last rendered frame showed; Minecraft's real client main instead parses launch arguments and
 * opens the game window. Blank lines and lines starting with # are passed over, quit ends the loop
 * before disconnecting, and a runtime error in one command is printed without ending the session.
 */
public final class Main {
    private static final int GUI_WIDTH = 427, GUI_HEIGHT = 240, GUI_SCALE = 2;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Minecraft minecraft = new Minecraft();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.println("Onix session ready. Type commands; quit to exit.");
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(minecraft, line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        minecraft.disconnect();
    }

    /** Runs one session command. */
    public static void command(Minecraft mc, String line) {
        if (line.startsWith("/")) {
            mc.sendCommand(line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> mc.joinWorld(a.length > 1 ? a[1] : "world");
            case "leave" -> mc.disconnect();
            case "frames" -> {
                int n = Integer.parseInt(a[1]);
                // Only the last pass gives true, so for "frames 3" the device counters are reset
                // just before the third frame.
                for (int i = 0; i < n; i++) frame(mc, i == n - 1);
                printScreen(mc);
            }
            case "run" -> {
                long end = System.nanoTime() + (long) (Double.parseDouble(a[1]) * 1e9);
                // Every frame here gives true, so the counters left are those of the frame that
                // ends the timed loop; at least one frame runs even for a time of 0.
                do frame(mc, true); while (System.nanoTime() < end);
                printScreen(mc);
            }
            case "f3" -> mc.debugEntries.toggleOverlay();
            case "stall" -> mc.stallNextFrame(Long.parseLong(a[1]));
            case "screenshot" -> screenshot(mc, a[1]);
            case "screen" -> mc.gui.setScreen(a[1].equals("open") ? new Screen("menu") : null);
            default -> {
                if (mc.level == null) System.out.println("error: not in a world");
                else worldCommand(mc, a);
            }
        }
    }

    /** Runs one frame; the device's counters of the last one are kept for the screen. */
    private static void frame(Minecraft mc, boolean last) {
        if (last) RenderSystem.getDevice().resetFrameStats();
        mc.runTick(true);
    }

    private static void worldCommand(Minecraft mc, String[] a) {
        switch (a[0]) {
            case "set" -> {
                Block block = block(a[4]);
                if (block != null) {
                    mc.level.setBlock(new BlockPos(i(a[1]), i(a[2]), i(a[3])), block.defaultBlockState(),
                            LevelRenderer.UPDATE_BY_PLAYER);
                }
            }
            case "fill" -> {
                Block block = block(a[7]);
                if (block == null) return;
                int x1 = i(a[1]), y1 = i(a[2]), z1 = i(a[3]), x2 = i(a[4]), y2 = i(a[5]), z2 = i(a[6]);
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                            mc.level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 0);
            }
            case "spawn" -> spawn(mc, a);
            case "tp" -> {
                mc.player.setPos(d(a[1]), d(a[2]), d(a[3]));
                if (a.length > 5) {
                    mc.player.setYRot(Float.parseFloat(a[4]));
                    mc.player.setXRot(Float.parseFloat(a[5]));
                }
            }
            case "particles" -> {
                int n = i(a[1]);
                for (int k = 0; k < n; k++) {
                    double angle = k * 2.0 * Math.PI / n;
                    mc.particleEngine.add(new SingleQuadParticle(mc.player.getX() + 3.0 * Math.sin(angle),
                            mc.player.getY() + 1.5, mc.player.getZ() + 3.0 * Math.cos(angle), 100));
                }
            }
            case "open" -> {
                BlockPos pos = new BlockPos(i(a[1]), i(a[2]), i(a[3]));
                if (mc.level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                    chest.setOpen(!chest.isOpen());
                } else {
                    System.out.println("error: no chest there");
                }
            }
            case "hurt" -> mc.player.hurt();
            case "slowtick" -> mc.getSingleplayerServer().setSlowTickMillis(Long.parseLong(a[1]));
            default -> System.out.println("unknown command: " + a[0]);
        }
    }

    /** spawn TYPE X Y Z [name=N] [glowing] [leashed] [target] [rider] */
    private static void spawn(Minecraft mc, String[] a) {
        EntityType<?> type = EntityType.byName(a[1]);
        if (type == null) {
            System.out.println("error: unknown entity type " + a[1]);
            return;
        }
        Entity entity = type.create(mc.level);
        entity.setPos(d(a[2]), d(a[3]), d(a[4]));
        for (int k = 5; k < a.length; k++) {
            String option = a[k];
            if (option.startsWith("name=")) {
                entity.setCustomName(Component.literal(option.substring(5)));
            } else if (option.equals("glowing")) {
                entity.setGlowingTag(true);
            } else if (option.equals("leashed") && entity instanceof Mob mob) {
                mob.setLeashedTo(mc.player);
            } else if (option.equals("target") && entity instanceof Mob mob) {
                mob.setTarget(mc.player);
            } else if (option.equals("rider")) {
                Entity rider = EntityType.PLAYER.create(mc.level);
                rider.setPos(entity.getX(), entity.getY(), entity.getZ());
                mc.level.addEntity(rider);
                rider.startRiding(entity);
            } else {
                System.out.println("error: unknown spawn option " + option);
            }
        }
        mc.level.addEntity(entity);
        System.out.println("spawned " + a[1] + " #" + entity.getId());
    }

    private static Block block(String name) {
        Block block = Blocks.byName(name);
        if (block == null) System.out.println("error: unknown block " + name);
        return block;
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /** Prints what the last frame showed. */
    public static void printScreen(Minecraft mc) {
        System.out.println("--- screen ---");
        if (mc.gui.overlayMessage() != null) System.out.println("overlay: " + mc.gui.overlayMessage().getString());
        Map<Integer, List<GuiGraphicsExtractor.Op>> lines = new TreeMap<>();
        for (GuiGraphicsExtractor.Op op : mc.gameRenderer.lastGui().ops()) {
            if (op.text() != null) lines.computeIfAbsent(op.y1(), y -> new ArrayList<>()).add(op);
        }
        for (List<GuiGraphicsExtractor.Op> ops : lines.values()) {
            ops.sort((p, q) -> Integer.compare(p.x1(), q.x1()));
            StringBuilder text = new StringBuilder();
            int x0 = ops.get(0).x1();
            for (GuiGraphicsExtractor.Op op : ops) {
                if (!text.isEmpty() && !text.toString().endsWith(" ")) text.append(' ');
                while (text.length() < (op.x1() - x0) / 6) text.append(' ');
                text.append(op.text());
            }
            System.out.println("gui: " + text);
        }
        LevelRenderer.Frame frame = mc.levelRenderer.frame();
        System.out.println("drawn entities: "
                + counts(frame.entities, e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())));
        System.out.println("drawn block entities: " + counts(frame.blockEntities,
                b -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(b.blockEntity().getType())));
        StringBuilder light = new StringBuilder();
        for (int k = 0; k < frame.entities.size(); k++) {
            Entity e = frame.entities.get(k);
            light.append(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())).append(" #").append(e.getId())
                    .append(' ').append(lightText(frame.entityLights.getInt(k))).append(", ");
        }
        for (LevelRenderer.DrawnBlockEntity b : frame.blockEntities) {
            BlockPos p = b.blockEntity().getBlockPos();
            light.append(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(b.blockEntity().getType())).append(' ')
                    .append(p.getX()).append(' ').append(p.getY()).append(' ').append(p.getZ()).append(' ')
                    .append(lightText(b.light())).append(", ");
        }
        // Cuts the trailing ", " left by the last entry.
        System.out.println("light: " + (light.isEmpty() ? "none" : light.substring(0, light.length() - 2)));
        System.out.println("particles: " + frame.particles.count());
        System.out.println("entity buffer: " + bufferText(frame.entityBuffer) + "; particle buffer: "
                + bufferText(frame.particleBuffer));
        System.out.println("inside-block effects: " + InsideBlockEffectApplier.StepBasedCollector.applied
                + " applied; step lists copied " + InsideBlockEffectApplier.StepBasedCollector.copied + ", "
                + InsideBlockEffectApplier.StepBasedCollector.copiedEmpty + " of them empty");
        GpuDevice.FrameStats stats = RenderSystem.getDevice().frameStats();
        StringBuilder draws = new StringBuilder();
        stats.pipelines.forEach((pipeline, c) -> draws.append(draws.isEmpty() ? "" : ", ")
                .append(pipeline).append(' ').append(c.draws).append(" draws in ").append(c.calls).append(" calls"));
        System.out.println("device: " + (draws.isEmpty() ? "no draws" : draws) + "; vertex bytes " + stats.vertexBytes
                + ", other bytes " + stats.otherBytes + ", pipelines compiled " + stats.pipelinesCompiled);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            GpuDevice.FrameStats.Counts c = stats.passes.get("Section layer " + layer);
            long bytes = stats.bytesByBuffer.getOrDefault(layer + " vertices", 0L);
            if (c != null || bytes > 0) {
                System.out.println("terrain " + layer + ": " + (c == null ? "not drawn" : c.pipeline + " " + c.draws
                        + " draws in " + c.calls + " calls") + "; vertex bytes uploaded " + bytes);
            }
        }
        System.out.println("post effect: " + (mc.gameRenderer.currentPostEffect() == null ? "none" : mc.gameRenderer.currentPostEffect()));
        System.out.println("--------------");
    }

    private static String lightText(int packed) {
        // Reads block light from bits 4 to 7 and sky light from bits 20 to 23, so 0xF000F0 prints
        // as block 15 sky 15.
        return "block " + (packed >> 4 & 0xF) + " sky " + (packed >> 20 & 0xF);
    }

    /** Vertex count and a CRC-32 of the buffer's bytes. */
    private static String bufferText(BufferBuilder.Result result) {
        if (result == null) return "none";
        CRC32 crc = new CRC32();
        // The duplicate has its own position, so the checksum read leaves the result's buffer
        // where it was.
        crc.update(result.vertexData().duplicate());
        return result.vertexCount() + " vertices, checksum " + String.format("%08x", crc.getValue());
    }

    private static <T> String counts(List<T> items, Function<T, Object> key) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (T item : items) counts.merge(String.valueOf(key.apply(item)), 1, Integer::sum);
        if (counts.isEmpty()) return "none";
        StringBuilder out = new StringBuilder();
        counts.forEach((id, n) -> out.append(out.isEmpty() ? "" : ", ").append(id).append(" x").append(n));
        return out.toString();
    }

    /** Paints the last GUI frame (fills, gradients, text) over a dark background into a PNG. */
    public static void screenshot(Minecraft mc, String file) {
        BufferedImage image = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x20, 0x24, 0x30));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.scale(GUI_SCALE, GUI_SCALE);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
        for (GuiGraphicsExtractor.Op op : mc.gameRenderer.lastGui().ops()) {
            if (op.text() != null) {
                g.setColor(new Color(op.color(), true));
                g.drawString(op.text(), op.x1(), op.y1() + 8);
            } else {
                g.setPaint(new GradientPaint(0, op.y1(), new Color(op.color(), true), 0, op.y2(),
                        new Color(op.colorBottom(), true)));
                g.fillRect(op.x1(), op.y1(), op.x2() - op.x1(), op.y2() - op.y1());
            }
        }
        g.dispose();
        try {
            ImageIO.write(image, "png", new File(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("screenshot: " + file);
    }

    private Main() {
    }
}
