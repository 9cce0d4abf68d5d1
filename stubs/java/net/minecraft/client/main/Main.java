// Stand-in for Minecraft's client main: starts the client and runs the console session of HOST.md,
// one command a line from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Main {
    public static void main(String[] args) throws IOException {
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
                for (int i = 0; i < n; i++) mc.runTick(true);
                printScreen(mc);
            }
            case "run" -> {
                long end = System.nanoTime() + (long) (Double.parseDouble(a[1]) * 1e9);
                while (System.nanoTime() < end) mc.runTick(true);
                printScreen(mc);
            }
            case "f3" -> mc.debugEntries.toggleOverlay();
            default -> System.out.println("unknown command: " + a[0]);
        }
    }

    /** Prints what the last frame showed. */
    public static void printScreen(Minecraft mc) {
        System.out.println("--- screen ---");
        if (mc.gui.overlayMessage() != null) System.out.println("overlay: " + mc.gui.overlayMessage().getString());
        for (GuiGraphicsExtractor.Op op : mc.gameRenderer.lastGui().ops()) {
            if (op.text() != null) System.out.println("gui: " + op.text());
        }
        System.out.println("--------------");
    }

    private Main() {
    }
}
