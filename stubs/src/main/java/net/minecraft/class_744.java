// Stand-in for Minecraft 1.21.1's net.minecraft.client.input.Input (intermediary class_744):
// the movement keys held this tick.
package net.minecraft;

/** Stand-in for Input. */
public class class_744 {
    public float field_3907; // movementSideways
    public float field_3905; // movementForward
    public boolean field_3904; // jumping
    public boolean field_3903; // sneaking
}
