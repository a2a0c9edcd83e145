// Stand-in for Minecraft 1.21.1's net.minecraft.component.ComponentHolder (intermediary class_9322):
// something that carries data components.
package net.minecraft;

/** Stand-in for ComponentHolder. */
public interface class_9322 {
    <T> T method_57824(class_9331<? extends T> type); // get

    boolean method_57826(class_9331<?> type); // contains
}
