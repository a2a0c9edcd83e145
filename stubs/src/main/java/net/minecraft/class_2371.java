// Stand-in for Minecraft 1.21.1's net.minecraft.util.collection.DefaultedList (intermediary class_2371):
// a list without nulls, either growable or of fixed size filled with a default element.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Stand-in for DefaultedList. */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> delegate;
    private final E initialElement;

    protected class_2371(List<E> delegate, E initialElement) {
        this.delegate = delegate;
        this.initialElement = initialElement;
    }

    /** An empty list that grows as elements are added. */
    public static <E> class_2371<E> method_10211() { return new class_2371<>(new ArrayList<>(), null); } // of

    /** A list of {@code size} elements, all {@code defaultValue}; its size is fixed. */
    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) { // ofSize
        Objects.requireNonNull(defaultValue);
        Object[] items = new Object[size];
        Arrays.fill(items, defaultValue);
        return new class_2371<>(Arrays.asList((E[]) items), defaultValue);
    }

    @Override
    public E get(int index) { return delegate.get(index); }

    @Override
    public E set(int index, E element) { return delegate.set(index, Objects.requireNonNull(element)); }

    @Override
    public void add(int index, E element) { delegate.add(index, Objects.requireNonNull(element)); }

    @Override
    public E remove(int index) { return delegate.remove(index); }

    @Override
    public int size() { return delegate.size(); }

    /** A fixed-size list is reset to its default element; a growable one is emptied. */
    @Override
    public void clear() {
        if (initialElement == null) {
            delegate.clear();
        } else {
            for (int i = 0; i < size(); i++) set(i, initialElement);
        }
    }
}
