package ua.in.citybus.model;

/**
 * Properties for entity "Route".
 */
public final class RouteEntityInfo implements io.objectbox.d_2<Route> {
    public static final io.objectbox.h_2<Route>[] allProperties;
    public static final io.objectbox.h_2<Route> idProperty;
    public static final io.objectbox.h_2<Route> trackerIdProperty;
    public static final io.objectbox.h_2<Route> typeProperty;
    public static final io.objectbox.h_2<Route> nameProperty;
    public static final io.objectbox.h_2<Route> nameNumericProperty;
    public static final io.objectbox.h_2<Route> priceProperty;
    public static final io.objectbox.h_2<Route> priceMinProperty;
    public static final io.objectbox.h_2<Route> intervalMinProperty;
    public static final io.objectbox.h_2<Route> intervalMaxProperty;
    public static final io.objectbox.h_2<Route> midpointProperty;
    public static final io.objectbox.h_2<Route> pointsProperty;
    public static final io.objectbox.h_2<Route> stopsForwardProperty;
    public static final io.objectbox.h_2<Route> stopsBackwardProperty;
    public static final io.objectbox.h_2<Route> lengthForwardProperty;
    public static final io.objectbox.h_2<Route> lengthBackwardProperty;
    public static final io.objectbox.h_2<Route> workStartProperty;
    public static final io.objectbox.h_2<Route> workEndProperty;
    public static final io.objectbox.h_2<Route> descriptionProperty;
    public static final io.objectbox.h_2<Route> avgSpeedProperty;
    public static final io.objectbox.h_2<Route> disabledProperty;
    public static final io.objectbox.h_2<Route> noteProperty;
    public static final io.objectbox.h_2<Route> zoneProperty;
    public static final io.objectbox.h_2<Route> keyProperty;

    public static final Class<Route> entityClass = Route.class;

    public static final O3.b_2<Route> cursorFactory = new RouteCursor.CursorFactory();

    /**
     * Static fields and the static block run in textual order. INSTANCE must stay above the block,
     * which passes it to every property.
     */
    public final static RouteEntityInfo INSTANCE = new RouteEntityInfo();

    static {
        // Only the id property gets the extra true and "id" arguments.
        idProperty = new io.objectbox.h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");
        trackerIdProperty = new io.objectbox.h_2<>(INSTANCE, 1, 2, int.class, "trackerId");
        typeProperty = new io.objectbox.h_2<>(INSTANCE, 2, 3, int.class, "type");
        nameProperty = new io.objectbox.h_2<>(INSTANCE, 3, 4, String.class, "name");
        nameNumericProperty = new io.objectbox.h_2<>(INSTANCE, 4, 5, int.class, "nameNumeric");
        priceProperty = new io.objectbox.h_2<>(INSTANCE, 5, 6, float.class, "price");
        priceMinProperty = new io.objectbox.h_2<>(INSTANCE, 6, 22, float.class, "priceMin");
        intervalMinProperty = new io.objectbox.h_2<>(INSTANCE, 7, 7, int.class, "intervalMin");
        intervalMaxProperty = new io.objectbox.h_2<>(INSTANCE, 8, 8, int.class, "intervalMax");
        midpointProperty = new io.objectbox.h_2<>(INSTANCE, 9, 17, int.class, "midpoint");
        pointsProperty = new io.objectbox.h_2<>(INSTANCE, 10, 9, String.class, "points");
        stopsForwardProperty = new io.objectbox.h_2<>(INSTANCE, 11, 10, String.class, "stopsForward");
        stopsBackwardProperty = new io.objectbox.h_2<>(INSTANCE, 12, 11, String.class, "stopsBackward");
        lengthForwardProperty = new io.objectbox.h_2<>(INSTANCE, 13, 12, float.class, "lengthForward");
        lengthBackwardProperty = new io.objectbox.h_2<>(INSTANCE, 14, 13, float.class, "lengthBackward");
        workStartProperty = new io.objectbox.h_2<>(INSTANCE, 15, 14, String.class, "workStart");
        workEndProperty = new io.objectbox.h_2<>(INSTANCE, 16, 15, String.class, "workEnd");
        descriptionProperty = new io.objectbox.h_2<>(INSTANCE, 17, 16, String.class, "description");
        avgSpeedProperty = new io.objectbox.h_2<>(INSTANCE, 18, 18, float.class, "avgSpeed");
        disabledProperty = new io.objectbox.h_2<>(INSTANCE, 19, 21, int.class, "disabled");
        noteProperty = new io.objectbox.h_2<>(INSTANCE, 20, 19, String.class, "note");
        zoneProperty = new io.objectbox.h_2<>(INSTANCE, 21, 23, String.class, "zone");
        // The array order must match the second argument of each property.
        allProperties = new io.objectbox.h_2[]{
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
        // An alias of idProperty, not a separate entry in allProperties.
        keyProperty = idProperty;
    }

    @Override
    public Class<Route> s() {
        return entityClass;
    }

    @Override
    public String g() {
        // Entity name. It matches the class simple name.
        return "Route";
    }

    @Override
    public O3.b_2<Route> i() {
        return cursorFactory;
    }

    @Override
    public O3.c_2<Route> m() {
        return RouteEntityInfo.idGetter;
    }

    static final RouteEntityInfo.IdGetter idGetter = new RouteEntityInfo.IdGetter();

    @Override
    public io.objectbox.h_2<Route>[] q() {
        return allProperties;
    }


    static final class IdGetter implements O3.c_2<Route> {
        @Override
        public long a(Route route) {
            // The key used for Route is its id.
            return route.getId();
        }
    }
}
