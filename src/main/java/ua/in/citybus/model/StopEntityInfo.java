package ua.in.citybus.model;

/**
 * Properties for entity "Stop".
 */
public final class StopEntityInfo implements io.objectbox.d_2<Stop> {
    public static final io.objectbox.h_2<Stop>[] allProperties;
    public static final io.objectbox.h_2<Stop> idProperty;
    public static final io.objectbox.h_2<Stop> trackerIdProperty;
    public static final io.objectbox.h_2<Stop> nameProperty;
    public static final io.objectbox.h_2<Stop> altProperty;
    public static final io.objectbox.h_2<Stop> latProperty;
    public static final io.objectbox.h_2<Stop> lngProperty;
    public static final io.objectbox.h_2<Stop> routesProperty;
    public static final io.objectbox.h_2<Stop> dirProperty;
    public static final io.objectbox.h_2<Stop> keyProperty;

    public static final Class<Stop> entityClass = Stop.class;

    public static final O3.b_2<Stop> cursorFactory = new StopCursor.CursorFactory();

    public final static StopEntityInfo INSTANCE = new StopEntityInfo();

    static {
        idProperty = new io.objectbox.h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");
        trackerIdProperty = new io.objectbox.h_2<>(INSTANCE, 1, 2, String.class, "trackerId");
        nameProperty = new io.objectbox.h_2<>(INSTANCE, 2, 3, String.class, "name");
        altProperty = new io.objectbox.h_2<>(INSTANCE, 3, 8, String.class, "alt");
        latProperty = new io.objectbox.h_2<>(INSTANCE, 4, 4, float.class, "lat");
        lngProperty = new io.objectbox.h_2<>(INSTANCE, 5, 5, float.class, "lng");
        routesProperty = new io.objectbox.h_2<>(INSTANCE, 6, 6, String.class, "routes");
        dirProperty = new io.objectbox.h_2<>(INSTANCE, 7, 7, int.class, "dir");
        allProperties = new io.objectbox.h_2[]{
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
    public Class<Stop> s() {
        return entityClass;
    }

    @Override
    public String g() {
        return "Stop";
    }

    @Override
    public O3.b_2<Stop> i() {
        return cursorFactory;
    }

    @Override
    public O3.c_2<Stop> m() {
        return StopEntityInfo.idGetter;
    }

    static final StopEntityInfo.IdGetter idGetter = new StopEntityInfo.IdGetter();

    @Override
    public io.objectbox.h_2<Stop>[] q() {
        return allProperties;
    }


    static final class IdGetter implements O3.c_2<Stop> {
        @Override
        public long a(Stop stop) {
            return stop.getId();
        }
    }
}
