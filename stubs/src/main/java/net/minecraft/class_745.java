// Stand-in for Minecraft 1.21.1's net.minecraft.client.network.OtherClientPlayerEntity (intermediary class_745):
// another player the server told about.
package net.minecraft;

/** Stand-in for OtherClientPlayerEntity. */
public class class_745 extends class_742 {
    public class_745(class_638 world) { super(world); }
}
