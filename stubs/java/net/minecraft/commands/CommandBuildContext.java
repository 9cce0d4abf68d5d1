// Stand-in for Minecraft's CommandBuildContext: what client commands are built against (the level).
package net.minecraft.commands;

public interface CommandBuildContext {
}
