// Stand-in for Minecraft 1.21.1's net.minecraft.sound.SoundCategory (intermediary class_3419):
// the volume slider a sound belongs to.
package net.minecraft;

/** Stand-in for SoundCategory. */
public enum class_3419 {
    field_15250("master"), // MASTER
    field_15253("music"), // MUSIC
    field_15245("block"), // BLOCKS
    field_15248("player"), // PLAYERS
    field_15256("ambient"); // AMBIENT

    private final String name;

    class_3419(String name) { this.name = name; }

    public String method_14840() { return name; } // getName
}
