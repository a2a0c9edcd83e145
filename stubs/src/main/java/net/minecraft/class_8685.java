// Stand-in for Minecraft 1.21.1's net.minecraft.client.util.SkinTextures (intermediary class_8685):
// a player's skin and arm model.
package net.minecraft;

/** Stand-in for SkinTextures. */
public record class_8685(class_2960 comp_1626, String comp_1911, class_2960 comp_1627, class_2960 comp_1628, class_8685.class_7920 comp_1629, boolean comp_1630) {
    /** Stand-in for SkinTextures$Model. */
    public enum class_7920 {
        field_41123, // WIDE
        field_41122 // SLIM
    }
}
