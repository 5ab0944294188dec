/*
 * Read-only list over an array of enum constants. The membership and position methods accept only
 * Enum objects and use the element's ordinal as the array index. They report a match only when
 * p4.d_2.f returns that same constant by identity.
 */
package enums;

import java.io.Serializable;

final class EnumEntriesList<T extends Enum<T>> extends p4.b_2<T> implements t4.a_2<T>, Serializable {
    private final T[] elements;

    @Override
    public T get(int index) {
        p4.b_2.j.a(index, elements.length);
        return elements[index];
    }

    @Override
    public int b() {
        return elements.length;
    }

    @Override
    public final boolean contains(Object o) {
        if (!(o instanceof Enum)) {
            return false;
        }
        return containsEntry((T) (Enum) o);
    }

    public boolean containsEntry(T element) {
        return p4.d_2.f(elements, element.ordinal()) == element;
    }

    @Override
    public final int indexOf(Object o) {
        if (!(o instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((T) (Enum) o);
    }

    public int indexOfEntry(T element) {
        int ordinal = element.ordinal();
        return (p4.d_2.f(elements, ordinal) == element) ? ordinal : -1;
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (!(o instanceof Enum)) {
            return -1;
        }
        return lastIndexOfEntry((T) (Enum) o);
    }

    public int lastIndexOfEntry(T element) {
        // Delegates to indexOf, so the last position always equals the first.
        return this.indexOf(element);
    }

    public EnumEntriesList(T[] entries) {
        super();
        // The array is stored as passed, not copied.
        this.elements = entries;
    }
}
