// Stand-in for Minecraft 1.21.1's net.minecraft.network.packet.s2c.play.PlayerRespawnS2CPacket (intermediary class_2724):
// the server moves the player to a (maybe other) dimension.
package net.minecraft;

/** Stand-in for PlayerRespawnS2CPacket. */
public record class_2724(class_8589 comp_1728, byte comp_1729) {
}
