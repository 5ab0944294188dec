package enums;

public final class EnumEntriesFactory {
    /**
     * Wraps the given enum constants in a list.
     */
    public static final <E extends Enum<E>> t4.a_2<E> enumEntries(E[] entries) {
        // The list holds the passed array itself, with no copy.
        return new EnumEntriesList<>(entries);
    }
}
