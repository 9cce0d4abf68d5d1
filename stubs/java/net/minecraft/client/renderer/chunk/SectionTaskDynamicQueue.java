// Stand-in for Minecraft's SectionTaskDynamicQueue: the section compile tasks waiting to run.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayDeque;

public class SectionTaskDynamicQueue {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    public void add(Runnable task) {
        tasks.add(task);
    }

    public Runnable poll() {
        return tasks.poll();
    }

    public int size() {
        return tasks.size();
    }
}
