// Stand-in for Minecraft's ChatComponent: every message prints at once as "[chat] text".
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<String> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[chat] " + message.getString());
    }

    public List<String> messages() {
        return messages;
    }
}
