// Stand-in for Minecraft 1.21.1's net.minecraft.particle.ParticleTypes (intermediary class_2398):
// the vanilla particles the mod spawns.
package net.minecraft;

/** Stand-in for ParticleTypes. */
public class class_2398 {
    public static final class_2394 field_11251 = () -> class_2960.method_60656("smoke"); // SMOKE
}
