// Stand-in for Minecraft 1.21.1's net.minecraft.client.util.ModelIdentifier (intermediary class_1091):
// a model id with its variant.
package net.minecraft;

/** Stand-in for ModelIdentifier. */
public record class_1091(class_2960 comp_2875, String comp_2876) {
    public static class_1091 method_61078(class_2960 id) { return new class_1091(id, "inventory"); } // ofInventoryVariant

    @Override
    public String toString() { return comp_2875 + "#" + comp_2876; }
}
