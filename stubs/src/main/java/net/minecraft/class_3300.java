// Stand-in for Minecraft 1.21.1's net.minecraft.resource.ResourceManager (intermediary class_3300):
// the resources of the packs in order; later packs win.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for ResourceManager. */
public interface class_3300 extends class_5912 {
    List<class_3298> method_14489(class_2960 id); // getAllResources

    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate); // findResources

    java.util.Set<String> method_14487(); // getAllNamespaces
}
