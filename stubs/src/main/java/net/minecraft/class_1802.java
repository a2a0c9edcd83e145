// Stand-in for Minecraft 1.21.1's net.minecraft.item.Items (intermediary class_1802):
// the vanilla items the mod and its sessions name, registered under their ids.
package net.minecraft;

/** Stand-in for Items. */
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792(64)); // AIR
    public static final class_1792 field_20391 = register("stone", new class_1747(class_2246.field_10340)); // STONE
    public static final class_1792 field_8407 = register("paper", new class_1792(64)); // PAPER
    public static final class_1792 field_8529 = register("book", new class_1792(64)); // BOOK
    public static final class_1792 field_8574 = register("potion", new class_1792(1)); // POTION
    public static final class_1792 field_8469 = register("glass_bottle", new class_1792(64)); // GLASS_BOTTLE
    public static final class_1792 field_20417 = register("honey_bottle", new class_1792(16)); // HONEY_BOTTLE
    public static final class_1792 field_27023 = register("bundle", new class_1792(1)); // BUNDLE
    public static final class_1792 field_8550 = register("bucket", new class_1792(16)); // BUCKET
    public static final class_1792 field_8705 = register("water_bucket", new class_1792(1)); // WATER_BUCKET
    public static final class_1792 field_8103 = register("milk_bucket", new class_1792(1)); // MILK_BUCKET
    public static final class_1792 field_8600 = register("stick", new class_1792(64)); // STICK
    public static final class_1792 field_8229 = register("bread", new class_1792(64)); // BREAD
    public static final class_1792 field_8279 = register("apple", new class_1792(64)); // APPLE
    public static final class_1792 field_8403 = register("iron_pickaxe", new class_1792(1)); // IRON_PICKAXE
    public static final class_1792 field_8475 = register("iron_axe", new class_1792(1)); // IRON_AXE
    public static final class_1792 field_8699 = register("iron_shovel", new class_1792(1)); // IRON_SHOVEL
    public static final class_1792 field_8609 = register("iron_hoe", new class_1792(1)); // IRON_HOE
    public static final class_1792 field_8371 = register("iron_sword", new class_1792(1)); // IRON_SWORD
    public static final class_1792 field_8719 = register("lead", new class_1792(64)); // LEAD
    public static final class_1792 field_8276 = register("string", new class_1792(64)); // STRING
    public static final class_1792 field_8118 = register("oak_planks", new class_1747(class_2246.field_10161)); // OAK_PLANKS
    public static final class_1792 field_8643 = register("note_block", new class_1747(class_2246.field_10179)); // NOTE_BLOCK

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), item);
    }

    /** Stand-in only: the item registered under an id, registering a plain item for an id the game does not list here. */
    public static class_1792 byId(class_2960 id) {
        if (class_7923.field_41178.method_10250(id)) return class_7923.field_41178.method_10223(id);
        return class_2378.method_10230(class_7923.field_41178, id, new class_1792(64));
    }
}
