/*
 * Describes the FavStop entity to ObjectBox: its name, entity id 5, four properties, the id reader
 * and the cursor factory. The static fields are set once at class load, top to bottom, which is
 * why __INSTANCE comes before the properties that use it.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FavStop". The ids must match the model in BoxStoreFactory.
 */
public final class FavStop_ implements EntityInfo<FavStop> {
    public static final CursorFactory<FavStop> __CURSOR_FACTORY = new FavStopCursor.FavStopCursorFactory();
    static final FavStopIdGetter __ID_GETTER = new FavStopIdGetter();

    // Stays above the properties, which take it as their entity.
    public final static FavStop_ __INSTANCE = new FavStop_();

    /**
     * The id property has ordinal 0 and property id 1, with the true flag marking it as the id.
     * The others follow the rule ordinal n with id n+1, so order has ordinal 3 and id 4.
     */
    public final static io.objectbox.Property<FavStop> id =
        new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static io.objectbox.Property<FavStop> name =
        new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "name");
    /**
     * stopId is stored as a long property, apart from the entity's own id.
     */
    public final static io.objectbox.Property<FavStop> stopId =
        new io.objectbox.Property<>(__INSTANCE, 2, 3, long.class, "stopId");
    public final static io.objectbox.Property<FavStop> order =
        new io.objectbox.Property<>(__INSTANCE, 3, 4, int.class, "order");

    /**
     * The entries are listed by ordinal, so index n is ordinal n.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<FavStop>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
        id,
        name,
        stopId,
        order
    };

    @Override
    public String getEntityName() {
        return "FavStop";
    }

    @Override
    public int getEntityId() {
        // FavStop is entity 5, kept apart from City's 1 and FavRoute's 4.
        return 5;
    }

    @Override
    public Class<FavStop> getEntityClass() {
        return FavStop.class;
    }

    @Override
    public String getDbName() {
        return "FavStop";
    }

    @Override
    public io.objectbox.Property<FavStop>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<FavStop> getIdProperty() {
        return id;
    }

    @Override
    public IdGetter<FavStop> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavStop> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class FavStopIdGetter implements IdGetter<FavStop> {
        @Override
        public long getId(FavStop object) {
            // Reads the id through the getter, so a null object throws NullPointerException.
            return object.getId();
        }
    }
}
