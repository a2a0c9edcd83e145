// Stand-in for Minecraft 1.21.1's net.minecraft.network.packet.CustomPayload (intermediary class_8710):
// a mod payload with its id.
package net.minecraft;

/** Stand-in for CustomPayload. */
public interface class_8710 {
    class_8710.class_9154<? extends class_8710> method_56479(); // getId

    /** Stand-in for CustomPayload$Id. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        @Override
        public String toString() { return comp_2242.toString(); }
    }
}
