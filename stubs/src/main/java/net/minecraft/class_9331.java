// Stand-in for Minecraft 1.21.1's net.minecraft.component.ComponentType (intermediary class_9331):
// the type of a data component.
package net.minecraft;

/** Stand-in for ComponentType. */
public interface class_9331<T> {
    static <T> class_9331<T> of(String id) {
        return new class_9331<>() {
            @Override
            public String toString() { return id; }
        };
    }
}
