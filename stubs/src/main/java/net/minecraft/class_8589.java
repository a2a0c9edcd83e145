// Stand-in for Minecraft 1.21.1's net.minecraft.network.packet.s2c.play.CommonPlayerSpawnInfo (intermediary class_8589):
// where a player spawns: here just the dimension.
package net.minecraft;

/** Stand-in for CommonPlayerSpawnInfo. */
public record class_8589(class_5321<class_1937> comp_1554) {
}
