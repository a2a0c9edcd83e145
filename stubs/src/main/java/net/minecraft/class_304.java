// Stand-in for Minecraft 1.21.1's net.minecraft.client.option.KeyBinding (intermediary class_304):
// a key's held state and the presses not yet consumed.
package net.minecraft;

/** Stand-in for KeyBinding. */
public class class_304 {
    private final String translationKey;
    private final int code;
    private final String category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public boolean method_1434() { return pressed; } // isPressed

    /** Going from released to pressed counts one press. */
    public void method_23481(boolean pressed) { // setPressed
        if (pressed && !this.pressed) timesPressed++;
        this.pressed = pressed;
    }

    /** Consumes one counted press, if any. */
    public boolean method_1436() { // wasPressed
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    @Override
    public String toString() { return translationKey + " (" + code + ", " + category + ")"; }
}
