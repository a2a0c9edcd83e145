// Stand-in for Minecraft 1.21.1's net.minecraft.sound.SoundEvent (intermediary class_3414):
// a sound by id.
package net.minecraft;

/** Stand-in for SoundEvent. */
public class class_3414 {
    private final class_2960 id;

    private class_3414(class_2960 id) { this.id = id; }

    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); } // of

    public class_2960 method_14833() { return id; } // getId

    @Override
    public String toString() { return id.toString(); }
}
