package ua.in.citybus.model;

/**
 * Properties for entity "SearchItem".
 */
public final class SearchItemEntityInfo implements io.objectbox.d_2<SearchItem> {
    public static final io.objectbox.h_2<SearchItem>[] allProperties;
    public static final io.objectbox.h_2<SearchItem> idProperty;
    public static final io.objectbox.h_2<SearchItem> addressProperty;
    public static final io.objectbox.h_2<SearchItem> typeProperty;
    public static final io.objectbox.h_2<SearchItem> latProperty;
    public static final io.objectbox.h_2<SearchItem> lngProperty;
    public static final io.objectbox.h_2<SearchItem> keyProperty;

    public static final Class<SearchItem> entityClass = SearchItem.class;

    public static final O3.b_2<SearchItem> cursorFactory = new SearchItemCursor.CursorFactory();

    public final static SearchItemEntityInfo INSTANCE = new SearchItemEntityInfo();

    static {
        idProperty = new io.objectbox.h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");
        addressProperty = new io.objectbox.h_2<>(INSTANCE, 1, 2, String.class, "address");
        // Stored as byte. Its third argument, 5, sits out of order by position.
        typeProperty = new io.objectbox.h_2<>(INSTANCE, 2, 5, byte.class, "type");
        latProperty = new io.objectbox.h_2<>(INSTANCE, 3, 3, double.class, "lat");
        lngProperty = new io.objectbox.h_2<>(INSTANCE, 4, 4, double.class, "lng");
        allProperties = new io.objectbox.h_2[]{
                idProperty,
                addressProperty,
                typeProperty,
                latProperty,
                lngProperty
        };
        // An alias of idProperty, not counted in allProperties.
        keyProperty = idProperty;
    }

    @Override
    public Class<SearchItem> s() {
        return entityClass;
    }

    @Override
    public String g() {
        return "SearchItem";
    }

    @Override
    public O3.b_2<SearchItem> i() {
        return cursorFactory;
    }

    @Override
    public O3.c_2<SearchItem> m() {
        return SearchItemEntityInfo.idGetter;
    }

    static final SearchItemEntityInfo.IdGetter idGetter = new SearchItemEntityInfo.IdGetter();

    @Override
    public io.objectbox.h_2<SearchItem>[] q() {
        return allProperties;
    }


    static final class IdGetter implements O3.c_2<SearchItem> {
        @Override
        public long a(SearchItem searchItem) {
            return searchItem.getId();
        }
    }
}
