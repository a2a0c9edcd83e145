// Stand-in for Minecraft 1.21.1's net.minecraft.state.property.BooleanProperty (intermediary class_2746):
// a boolean property.
package net.minecraft;

import java.util.List;

/** Stand-in for BooleanProperty. */
public final class class_2746 extends class_2769<Boolean> {
    private class_2746(String name) { super(name, Boolean.class); }

    public static class_2746 method_11825(String name) { return new class_2746(name); } // of

    @Override
    public List<Boolean> method_11898() { return List.of(false, true); }
}
