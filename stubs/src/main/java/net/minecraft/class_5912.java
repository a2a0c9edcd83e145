// Stand-in for Minecraft 1.21.1's net.minecraft.resource.ResourceFactory (intermediary class_5912):
// looks up one resource.
package net.minecraft;

import java.util.Optional;

/** Stand-in for ResourceFactory. */
public interface class_5912 {
    Optional<class_3298> method_14486(class_2960 id); // getResource
}
