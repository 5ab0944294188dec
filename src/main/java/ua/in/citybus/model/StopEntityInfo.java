/*
 * Holds the ObjectBox metadata for Stop: eight stored properties, the StopCursor factory and an id
 * getter. Static Property fields serve queries, and the EntityInfo methods give the box the
 * entity's name, model id 3 and key. The static block runs after INSTANCE is created, so each
 * Property refers to a live instance. keyProperty is an alias of idProperty, assigned last.
 */
package ua.in.citybus.model;

/**
 * Properties for entity "Stop".
 */
public final class StopEntityInfo implements io.objectbox.EntityInfo<Stop> {
    public static final io.objectbox.Property<Stop>[] allProperties;
    public static final io.objectbox.Property<Stop> idProperty;
    public static final io.objectbox.Property<Stop> trackerIdProperty;
    public static final io.objectbox.Property<Stop> nameProperty;
    public static final io.objectbox.Property<Stop> altProperty;
    public static final io.objectbox.Property<Stop> latProperty;
    public static final io.objectbox.Property<Stop> lngProperty;
    public static final io.objectbox.Property<Stop> routesProperty;
    public static final io.objectbox.Property<Stop> dirProperty;
    public static final io.objectbox.Property<Stop> keyProperty;

    public static final Class<Stop> entityClass = Stop.class;

    public static final io.objectbox.internal.CursorFactory<Stop> cursorFactory = new StopCursor.CursorFactory();

    public final static StopEntityInfo INSTANCE = new StopEntityInfo();

    static {
        idProperty = new io.objectbox.Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
        // trackerId is a String here, while Route stores its trackerId as int.
        trackerIdProperty = new io.objectbox.Property<>(INSTANCE, 1, 2, String.class, "trackerId");
        nameProperty = new io.objectbox.Property<>(INSTANCE, 2, 3, String.class, "name");
        // alt is ordinal 3 but property id 8, while lat, lng, routes and dir keep ids 4 to 7; each
        // id must stay with its field when editing.
        altProperty = new io.objectbox.Property<>(INSTANCE, 3, 8, String.class, "alt");
        // Coordinates are stored as float.
        latProperty = new io.objectbox.Property<>(INSTANCE, 4, 4, float.class, "lat");
        lngProperty = new io.objectbox.Property<>(INSTANCE, 5, 5, float.class, "lng");
        routesProperty = new io.objectbox.Property<>(INSTANCE, 6, 6, String.class, "routes");
        // dir is stored as int.
        dirProperty = new io.objectbox.Property<>(INSTANCE, 7, 7, int.class, "dir");
        // Each entry's position equals that property's ordinal.
        allProperties = new io.objectbox.Property[]{
                idProperty,
                trackerIdProperty,
                nameProperty,
                altProperty,
                latProperty,
                lngProperty,
                routesProperty,
                dirProperty
        };
        keyProperty = idProperty;
    }

    @Override
    public Class<Stop> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Stop";
    }

    @Override
    public String getDbName() {
        return "Stop";
    }

    @Override
    public int getEntityId() {
        return 3;
    }

    @Override
    public io.objectbox.Property<Stop> getIdProperty() {
        return idProperty;
    }

    @Override
    public io.objectbox.internal.CursorFactory<Stop> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<Stop> getIdGetter() {
        return StopEntityInfo.idGetter;
    }

    /**
     * Set after the static block runs; only getIdGetter reads it.
     */
    static final StopEntityInfo.IdGetter idGetter = new StopEntityInfo.IdGetter();

    @Override
    public io.objectbox.Property<Stop>[] getAllProperties() {
        return allProperties;
    }


    /**
     * Reads the key through Stop.getId.
     */
    static final class IdGetter implements io.objectbox.internal.IdGetter<Stop> {
        @Override
        public long getId(Stop stop) {
            return stop.getId();
        }
    }
}
