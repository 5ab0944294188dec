/*
 * Holds the ObjectBox metadata for SearchItem: five stored properties (id, address, type, lat,
 * lng), a cursor factory and an id getter. It exposes them through static fields for queries and
 * through EntityInfo methods for the box. INSTANCE is declared before the static block, so every
 * Property is built against a non-null instance.
 */
package ua.in.citybus.model;

/**
 * Properties for entity "SearchItem".
 */
public final class SearchItemEntityInfo implements io.objectbox.EntityInfo<SearchItem> {
    public static final io.objectbox.Property<SearchItem>[] allProperties;
    public static final io.objectbox.Property<SearchItem> idProperty;
    public static final io.objectbox.Property<SearchItem> addressProperty;
    public static final io.objectbox.Property<SearchItem> typeProperty;
    public static final io.objectbox.Property<SearchItem> latProperty;
    public static final io.objectbox.Property<SearchItem> lngProperty;
    public static final io.objectbox.Property<SearchItem> keyProperty;

    public static final Class<SearchItem> entityClass = SearchItem.class;

    public static final io.objectbox.internal.CursorFactory<SearchItem> cursorFactory = new SearchItemCursor.CursorFactory();

    public final static SearchItemEntityInfo INSTANCE = new SearchItemEntityInfo();

    static {
        idProperty = new io.objectbox.Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
        addressProperty = new io.objectbox.Property<>(INSTANCE, 1, 2, String.class, "address");
        // type is ordinal 2 but property id 5, while lat and lng keep ids 3 and 4; ids must stay
        // paired with their fields.
        typeProperty = new io.objectbox.Property<>(INSTANCE, 2, 5, byte.class, "type");
        // Coordinates are double here, unlike the float lat and lng of Stop.
        latProperty = new io.objectbox.Property<>(INSTANCE, 3, 3, double.class, "lat");
        lngProperty = new io.objectbox.Property<>(INSTANCE, 4, 4, double.class, "lng");
        // Each entry's position equals that property's ordinal.
        allProperties = new io.objectbox.Property[]{
                idProperty,
                addressProperty,
                typeProperty,
                latProperty,
                lngProperty
        };
        keyProperty = idProperty;
    }

    @Override
    public Class<SearchItem> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "SearchItem";
    }

    @Override
    public String getDbName() {
        return "SearchItem";
    }

    @Override
    public int getEntityId() {
        // Model entity id 6.
        return 6;
    }

    @Override
    public io.objectbox.Property<SearchItem> getIdProperty() {
        return idProperty;
    }

    @Override
    public io.objectbox.internal.CursorFactory<SearchItem> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<SearchItem> getIdGetter() {
        return SearchItemEntityInfo.idGetter;
    }

    /**
     * Set after the static block runs; only getIdGetter reads it.
     */
    static final SearchItemEntityInfo.IdGetter idGetter = new SearchItemEntityInfo.IdGetter();

    @Override
    public io.objectbox.Property<SearchItem>[] getAllProperties() {
        return allProperties;
    }


    /**
     * Reads the key through SearchItem.getId.
     */
    static final class IdGetter implements io.objectbox.internal.IdGetter<SearchItem> {
        @Override
        public long getId(SearchItem searchItem) {
            return searchItem.getId();
        }
    }
}
