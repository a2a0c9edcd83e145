// Stand-in for Minecraft 1.21.1's net.minecraft.component.type.ContainerComponent (intermediary class_9288):
// the stacks a container item (a shulker box, a chest) carries, slot by slot.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

/** Stand-in for ContainerComponent. */
public final class class_9288 {
    private final List<class_1799> stacks;

    private class_9288(List<class_1799> stacks) { this.stacks = stacks; }

    public static class_9288 method_57493(List<class_1799> stacks) { // fromStacks
        // Trailing empty stacks stay here, unlike the game's fromStacks, which trims them.
        return new class_9288(stacks.stream().map(class_1799::method_7972).toList());
    }

    public Stream<class_1799> method_57489() { return stacks.stream().map(class_1799::method_7972); } // stream
}
