// Stand-in for Minecraft 1.21.1's net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634):
// the play connection; a respawn into another dimension swaps the client world.
package net.minecraft;

/** Stand-in for ClientPlayNetworkHandler. */
public class class_634 {
    private final class_310 client;

    public class_634(class_310 client) { this.client = client; }

    public void method_11117(class_2724 packet) { // onPlayerRespawn
        class_5321<class_1937> dim = packet.comp_1728().comp_1554();
        if (client.field_1687 != null && client.field_1687.method_27983() == dim) return;
        client.joinWorld(new class_638(dim));
    }
}
