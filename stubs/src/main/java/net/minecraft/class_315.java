// Stand-in for Minecraft 1.21.1's net.minecraft.client.option.GameOptions (intermediary class_315):
// the options the mod reads: view distance, perspective, hidden HUD and four key bindings.
package net.minecraft;

/** Stand-in for GameOptions. */
public class class_315 {
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private class_5498 perspective = class_5498.field_26664;
    public boolean field_1842; // hudHidden
    public final class_304 field_1886 = new class_304("key.attack", 0, "key.categories.gameplay"); // attackKey
    public final class_304 field_1904 = new class_304("key.use", 1, "key.categories.gameplay"); // useKey
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement"); // sneakKey
    public final class_304 field_1871 = new class_304("key.pickItem", 2, "key.categories.gameplay"); // pickItemKey

    public class_7172<Integer> method_42503() { return viewDistance; } // getViewDistance

    public class_5498 method_31044() { return perspective; } // getPerspective

    public void method_31043(class_5498 perspective) { this.perspective = perspective; } // setPerspective
}
