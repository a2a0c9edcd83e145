// Stand-in for Minecraft 1.21.1's net.minecraft.client.Keyboard (intermediary class_309):
// holds the clipboard text.
package net.minecraft;

/** Stand-in for Keyboard. */
public class class_309 {
    private String clipboard = "";

    public class_309(class_310 client) { }

    public class_309() { }

    public String method_1460() { return clipboard; } // getClipboard

    public void method_1455(String text) { clipboard = text == null ? "" : text; } // setClipboard
}
