// Stand-in for Minecraft 1.21.1's net.minecraft.block.Blocks (intermediary class_2246):
// a few vanilla blocks, registered under their ids.
package net.minecraft;

/** Stand-in for Blocks. */
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().method_26250())); // AIR
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637())); // STONE
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.method_9637())); // DIRT
    public static final class_2248 field_10219 = register("grass_block", new class_2248(class_4970.class_2251.method_9637())); // GRASS_BLOCK
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(class_4970.class_2251.method_9637())); // OAK_PLANKS
    public static final class_2248 field_10033 = register("glass", new class_2248(class_4970.class_2251.method_9637().method_22488())); // GLASS
    public static final class_2248 field_10179 = register("note_block", new class_2428(class_4970.class_2251.method_9637())); // NOTE_BLOCK

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block);
    }
}
