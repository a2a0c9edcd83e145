// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.hud.InGameHud (intermediary class_329):
// the action-bar overlay message with its countdown, and the chat.
package net.minecraft;

/** Stand-in for InGameHud: draws only the overlay (action-bar) message. */
public class class_329 {
    private final class_310 client;
    private final class_338 chatHud = new class_338();
    private class_2561 field_2018; // overlayMessage
    private int field_2041; // overlayRemaining

    public class_329(class_310 client) { this.client = client; }

    /** A HUD for the running client. */
    public class_329() { this(null); }

    public void method_1758(class_2561 message, boolean tinted) { // setOverlayMessage
        this.field_2018 = message;
        this.field_2041 = 60;
        standin.Out.line("actionbar: " + message.getString());
    }

    public class_338 method_1743() { return chatHud; } // getChatHud

    /** Stand-in only: the action-bar message on show, or null. */
    public class_2561 overlayMessage() { return field_2041 > 0 ? field_2018 : null; }

    public void method_1753(class_332 context, class_9779 tickCounter) { // render
        if (field_2018 == null || field_2041 <= 0) return;
        class_310 mc = client != null ? client : class_310.method_1551();
        class_327 tr = mc.field_1772;
        int x = context.method_51421() / 2 - tr.method_1727(field_2018.getString()) / 2;
        int y = context.method_51443() - 68;
        // A tinted message cycles its hue in the game; it is recorded white here.
        context.method_51439(tr, field_2018, x, y, 0xFFFFFFFF, true);
    }

    /** Stand-in only: one client tick; the overlay message goes when its time is up. */
    public void tick() {
        if (field_2041 > 0 && --field_2041 == 0) field_2018 = null;
    }
}
