// Stand-in for Minecraft 1.21.1's net.minecraft.registry.Registries (intermediary class_7923):
// the block and item registries.
package net.minecraft;

/** Stand-in for Registries. */
public class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>(class_2960.method_60656("air")); // BLOCK
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_2960.method_60656("air")); // ITEM

    /** Stand-in only: registers the vanilla blocks and items, as the game's bootstrap does before anything runs. */
    public static void bootstrap() {
        class_2246.field_10124.getClass();
        class_1802.field_8162.getClass();
    }
}
