// Stand-in for Minecraft 1.21.1's net.minecraft.client.render.BufferBuilderStorage (intermediary class_4599):
// the shared immediate vertex consumers.
package net.minecraft;

/** Stand-in for BufferBuilderStorage. */
public class class_4599 {
    private final class_4597.class_4598 entity = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() { return entity; } // getEntityVertexConsumers
}
