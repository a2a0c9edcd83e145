// Stand-in for Fabric API's Event: listeners in registration order, called through the invoker: only what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public static <T> Event<T> create(Function<List<T>, T> combiner) {
        return new Event<>(combiner);
    }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }

    /** Stand-in only: drops every listener. */
    public void clear() { listeners.clear(); }
}
