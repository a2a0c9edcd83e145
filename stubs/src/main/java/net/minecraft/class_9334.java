// Stand-in for Minecraft 1.21.1's net.minecraft.component.DataComponentTypes (intermediary class_9334):
// the data components the mod reads and writes.
package net.minecraft;

/** Stand-in for DataComponentTypes. */
public class class_9334 {
    public static final class_9331<class_9279> field_49628 = class_9331.of("minecraft:custom_data"); // CUSTOM_DATA
    public static final class_9331<class_2561> field_49631 = class_9331.of("minecraft:custom_name"); // CUSTOM_NAME
    public static final class_9331<class_9280> field_49637 = class_9331.of("minecraft:custom_model_data"); // CUSTOM_MODEL_DATA
    public static final class_9331<class_9288> field_49622 = class_9331.of("minecraft:container"); // CONTAINER
    public static final class_9331<class_1844> field_49651 = class_9331.of("minecraft:potion_contents"); // POTION_CONTENTS
}
