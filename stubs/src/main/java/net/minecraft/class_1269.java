// Stand-in for Minecraft 1.21.1's net.minecraft.util.ActionResult (intermediary class_1269):
// the outcome of a use.
package net.minecraft;

/** Stand-in for ActionResult. */
public enum class_1269 {
    field_5812, // SUCCESS
    field_21466, // CONSUME
    field_5811, // PASS
    field_5814; // FAIL

    public boolean method_23665() { return this == field_5812 || this == field_21466; } // isAccepted

    public boolean method_23666() { return this == field_5812; } // shouldSwingHand
}
