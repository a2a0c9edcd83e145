// Stand-in for Minecraft 1.21.1's net.minecraft.particle.ParticleEffect (intermediary class_2394):
// a particle type.
package net.minecraft;

/** Stand-in for ParticleEffect. */
public interface class_2394 {
    class_2960 id();
}
