/*
 * Holds the ObjectBox metadata for the Route entity: one Property per stored field, the cursor
 * factory for Route rows and an id getter. Queries name columns through the static Property
 * fields, and the box reads the entity's name, model id and key through the instance methods. The
 * static block builds every Property against INSTANCE. INSTANCE is already set then, because
 * static initializers run in textual order and it is declared above the block.
 */
package ua.in.citybus.model;

/**
 * Properties for entity "Route".
 */
public final class RouteEntityInfo implements io.objectbox.EntityInfo<Route> {
    /**
     * Ordered by ordinal, 0 to 21, which is the second constructor argument of each Property.
     */
    public static final io.objectbox.Property<Route>[] allProperties;
    public static final io.objectbox.Property<Route> idProperty;
    public static final io.objectbox.Property<Route> trackerIdProperty;
    public static final io.objectbox.Property<Route> typeProperty;
    public static final io.objectbox.Property<Route> nameProperty;
    public static final io.objectbox.Property<Route> nameNumericProperty;
    public static final io.objectbox.Property<Route> priceProperty;
    public static final io.objectbox.Property<Route> priceMinProperty;
    public static final io.objectbox.Property<Route> intervalMinProperty;
    public static final io.objectbox.Property<Route> intervalMaxProperty;
    public static final io.objectbox.Property<Route> midpointProperty;
    public static final io.objectbox.Property<Route> pointsProperty;
    public static final io.objectbox.Property<Route> stopsForwardProperty;
    public static final io.objectbox.Property<Route> stopsBackwardProperty;
    public static final io.objectbox.Property<Route> lengthForwardProperty;
    public static final io.objectbox.Property<Route> lengthBackwardProperty;
    public static final io.objectbox.Property<Route> workStartProperty;
    public static final io.objectbox.Property<Route> workEndProperty;
    public static final io.objectbox.Property<Route> descriptionProperty;
    public static final io.objectbox.Property<Route> avgSpeedProperty;
    public static final io.objectbox.Property<Route> disabledProperty;
    public static final io.objectbox.Property<Route> noteProperty;
    public static final io.objectbox.Property<Route> zoneProperty;
    /**
     * The same object as idProperty, assigned at the end of the static block.
     */
    public static final io.objectbox.Property<Route> keyProperty;

    public static final Class<Route> entityClass = Route.class;

    public static final io.objectbox.internal.CursorFactory<Route> cursorFactory = new RouteCursor.CursorFactory();

    public final static RouteEntityInfo INSTANCE = new RouteEntityInfo();

    static {
        // The arguments are the entity info, ordinal, property id in the stored model, Java type
        // and name; the id property also passes the id flag and its database name.
        idProperty = new io.objectbox.Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
        trackerIdProperty = new io.objectbox.Property<>(INSTANCE, 1, 2, int.class, "trackerId");
        typeProperty = new io.objectbox.Property<>(INSTANCE, 2, 3, int.class, "type");
        nameProperty = new io.objectbox.Property<>(INSTANCE, 3, 4, String.class, "name");
        nameNumericProperty = new io.objectbox.Property<>(INSTANCE, 4, 5, int.class, "nameNumeric");
        priceProperty = new io.objectbox.Property<>(INSTANCE, 5, 6, float.class, "price");
        // Property ids do not follow the ordinals: priceMin is ordinal 6 but id 22, and midpoint
        // is ordinal 9 but id 17. Each id must stay paired with its field when fields are added or
        // moved.
        priceMinProperty = new io.objectbox.Property<>(INSTANCE, 6, 22, float.class, "priceMin");
        intervalMinProperty = new io.objectbox.Property<>(INSTANCE, 7, 7, int.class, "intervalMin");
        intervalMaxProperty = new io.objectbox.Property<>(INSTANCE, 8, 8, int.class, "intervalMax");
        midpointProperty = new io.objectbox.Property<>(INSTANCE, 9, 17, int.class, "midpoint");
        pointsProperty = new io.objectbox.Property<>(INSTANCE, 10, 9, String.class, "points");
        stopsForwardProperty = new io.objectbox.Property<>(INSTANCE, 11, 10, String.class, "stopsForward");
        stopsBackwardProperty = new io.objectbox.Property<>(INSTANCE, 12, 11, String.class, "stopsBackward");
        lengthForwardProperty = new io.objectbox.Property<>(INSTANCE, 13, 12, float.class, "lengthForward");
        lengthBackwardProperty = new io.objectbox.Property<>(INSTANCE, 14, 13, float.class, "lengthBackward");
        workStartProperty = new io.objectbox.Property<>(INSTANCE, 15, 14, String.class, "workStart");
        workEndProperty = new io.objectbox.Property<>(INSTANCE, 16, 15, String.class, "workEnd");
        descriptionProperty = new io.objectbox.Property<>(INSTANCE, 17, 16, String.class, "description");
        avgSpeedProperty = new io.objectbox.Property<>(INSTANCE, 18, 18, float.class, "avgSpeed");
        // disabled is ordinal 19 with id 21, and note is ordinal 20 with id 19.
        disabledProperty = new io.objectbox.Property<>(INSTANCE, 19, 21, int.class, "disabled");
        noteProperty = new io.objectbox.Property<>(INSTANCE, 20, 19, String.class, "note");
        zoneProperty = new io.objectbox.Property<>(INSTANCE, 21, 23, String.class, "zone");
        // Each property's position here must equal its ordinal above.
        allProperties = new io.objectbox.Property[]{
                idProperty,
                trackerIdProperty,
                typeProperty,
                nameProperty,
                nameNumericProperty,
                priceProperty,
                priceMinProperty,
                intervalMinProperty,
                intervalMaxProperty,
                midpointProperty,
                pointsProperty,
                stopsForwardProperty,
                stopsBackwardProperty,
                lengthForwardProperty,
                lengthBackwardProperty,
                workStartProperty,
                workEndProperty,
                descriptionProperty,
                avgSpeedProperty,
                disabledProperty,
                noteProperty,
                zoneProperty
        };
        // Assigned after allProperties, so it is not an extra entry in the array.
        keyProperty = idProperty;
    }

    @Override
    public Class<Route> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Route";
    }

    @Override
    public String getDbName() {
        return "Route";
    }

    /**
     * The entity id in the stored model; Stop uses 3 and SearchItem uses 6.
     */
    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public io.objectbox.Property<Route> getIdProperty() {
        return idProperty;
    }

    @Override
    public io.objectbox.internal.CursorFactory<Route> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<Route> getIdGetter() {
        return RouteEntityInfo.idGetter;
    }

    /**
     * Declared after the static block, so it is set only after the block runs; the block does not
     * read it.
     */
    static final RouteEntityInfo.IdGetter idGetter = new RouteEntityInfo.IdGetter();

    @Override
    public io.objectbox.Property<Route>[] getAllProperties() {
        return allProperties;
    }


    /**
     * Reads the key through Route.getId.
     */
    static final class IdGetter implements io.objectbox.internal.IdGetter<Route> {
        @Override
        public long getId(Route route) {
            return route.getId();
        }
    }
}
