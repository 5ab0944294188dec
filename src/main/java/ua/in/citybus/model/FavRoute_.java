/*
 * Describes the FavRoute entity to ObjectBox: its name, entity id 4, five properties, the id
 * reader and the cursor factory. The store reads it through the EntityInfo getters. The static
 * fields are set once at class load, in declaration order, so __INSTANCE exists before any
 * property takes it.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FavRoute". The ids must match the model in BoxStoreFactory.
 */
public final class FavRoute_ implements EntityInfo<FavRoute> {
    public static final CursorFactory<FavRoute> __CURSOR_FACTORY = new FavRouteCursor.FavRouteCursorFactory();
    static final FavRouteIdGetter __ID_GETTER = new FavRouteIdGetter();

    // Stays above the properties, which take it as their entity.
    public final static FavRoute_ __INSTANCE = new FavRoute_();

    /**
     * The id property has ordinal 0 and property id 1, with the true flag marking it as the id.
     * Each later property uses ordinal n with id n+1, for example order with 4 and 5.
     */
    public final static io.objectbox.Property<FavRoute> id =
        new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static io.objectbox.Property<FavRoute> name =
        new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "name");
    public final static io.objectbox.Property<FavRoute> routes =
        new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "routes");
    public final static io.objectbox.Property<FavRoute> routeNamesJSON =
        new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "routeNamesJSON");
    public final static io.objectbox.Property<FavRoute> order =
        new io.objectbox.Property<>(__INSTANCE, 4, 5, int.class, "order");

    /**
     * The entries are kept in ordinal order, so index n holds the property with ordinal n.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<FavRoute>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
        id,
        name,
        routes,
        routeNamesJSON,
        order
    };

    @Override
    public String getEntityName() {
        return "FavRoute";
    }

    @Override
    public int getEntityId() {
        // FavRoute is entity 4, distinct from City's 1 and FavStop's 5.
        return 4;
    }

    @Override
    public Class<FavRoute> getEntityClass() {
        return FavRoute.class;
    }

    @Override
    public String getDbName() {
        return "FavRoute";
    }

    @Override
    public io.objectbox.Property<FavRoute>[] getAllProperties() {
        // The shared static array itself is returned, so callers must leave it unchanged.
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<FavRoute> getIdProperty() {
        return id;
    }

    @Override
    public IdGetter<FavRoute> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavRoute> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class FavRouteIdGetter implements IdGetter<FavRoute> {
        @Override
        public long getId(FavRoute object) {
            // Reads the id through the getter, so a null object throws NullPointerException.
            return object.getId();
        }
    }
}
