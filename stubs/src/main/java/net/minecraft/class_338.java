// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.hud.ChatHud (intermediary class_338):
// keeps the chat messages the client was given.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for ChatHud. */
public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) { // addMessage
        messages.add(message);
        standin.Out.line("chat: " + message.getString());
    }

    /** Stand-in only: the messages added so far, oldest first. */
    public List<class_2561> messages() { return Collections.unmodifiableList(messages); }
}
