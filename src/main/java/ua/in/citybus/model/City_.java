/*
 * Describes the City entity to ObjectBox: its name and entity id, its twenty-one properties, how
 * to read an object's id and how to make a cursor for it. The store reads it through the
 * EntityInfo getters, and queries can use the static Property fields. All of its state is static
 * and final and is set once when the class loads, so the order of the field initialisers matters.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "City". The ids must match the model in BoxStoreFactory.
 */
public final class City_ implements EntityInfo<City> {
    /**
     * One factory instance is shared by every caller, and getCursorFactory returns it.
     */
    public static final CursorFactory<City> __CURSOR_FACTORY = new CityCursor.CityCursorFactory();
    static final CityIdGetter __ID_GETTER = new CityIdGetter();

    // Stays above the properties, which take it as their entity.
    public final static City_ __INSTANCE = new City_();

    /**
     * The id property has ordinal 0 and property id 1, and the true flag marks it as the entity's
     * id, which getIdProperty returns. Every later property keeps the same pattern: ordinal n with
     * id n+1. For example, dataHolder has ordinal 20 and id 21. A new property takes the next
     * pair, 21 and 22, and is appended to __ALL_PROPERTIES in the same position.
     */
    public final static io.objectbox.Property<City> id =
        new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static io.objectbox.Property<City> name =
        new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "name");
    public final static io.objectbox.Property<City> region =
        new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "region");
    public final static io.objectbox.Property<City> lat =
        new io.objectbox.Property<>(__INSTANCE, 3, 4, float.class, "lat");
    public final static io.objectbox.Property<City> lng =
        new io.objectbox.Property<>(__INSTANCE, 4, 5, float.class, "lng");
    public final static io.objectbox.Property<City> zoom =
        new io.objectbox.Property<>(__INSTANCE, 5, 6, float.class, "zoom");
    public final static io.objectbox.Property<City> radius =
        new io.objectbox.Property<>(__INSTANCE, 6, 7, int.class, "radius");
    public final static io.objectbox.Property<City> url =
        new io.objectbox.Property<>(__INSTANCE, 7, 8, String.class, "url");
    public final static io.objectbox.Property<City> apiUrl =
        new io.objectbox.Property<>(__INSTANCE, 8, 9, String.class, "apiUrl");
    public final static io.objectbox.Property<City> logo =
        new io.objectbox.Property<>(__INSTANCE, 9, 10, String.class, "logo");
    public final static io.objectbox.Property<City> colorStart =
        new io.objectbox.Property<>(__INSTANCE, 10, 11, String.class, "colorStart");
    public final static io.objectbox.Property<City> colorEnd =
        new io.objectbox.Property<>(__INSTANCE, 11, 12, String.class, "colorEnd");
    public final static io.objectbox.Property<City> broadcastMessage =
        new io.objectbox.Property<>(__INSTANCE, 12, 13, String.class, "broadcastMessage");
    public final static io.objectbox.Property<City> likesInterval =
        new io.objectbox.Property<>(__INSTANCE, 13, 14, int.class, "likesInterval");
    public final static io.objectbox.Property<City> dbVersion =
        new io.objectbox.Property<>(__INSTANCE, 14, 15, long.class, "dbVersion");
    public final static io.objectbox.Property<City> routes =
        new io.objectbox.Property<>(__INSTANCE, 15, 16, String.class, "routes");
    public final static io.objectbox.Property<City> availability =
        new io.objectbox.Property<>(__INSTANCE, 16, 17, String.class, "availability");
    public final static io.objectbox.Property<City> quality =
        new io.objectbox.Property<>(__INSTANCE, 17, 18, int.class, "quality");
    /**
     * display and beta are declared as byte, lat, lng and zoom as float, and dbVersion as long, so
     * a query on them compares values of those types.
     */
    public final static io.objectbox.Property<City> display =
        new io.objectbox.Property<>(__INSTANCE, 18, 19, byte.class, "display");
    public final static io.objectbox.Property<City> beta =
        new io.objectbox.Property<>(__INSTANCE, 19, 20, byte.class, "beta");
    public final static io.objectbox.Property<City> dataHolder =
        new io.objectbox.Property<>(__INSTANCE, 20, 21, String.class, "dataHolder");

    /**
     * The raw array needs the unchecked cast to Property<City>[]. Its entries are listed in
     * ordinal order, so entry n is the property with ordinal n.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<City>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
        id,
        name,
        region,
        lat,
        lng,
        zoom,
        radius,
        url,
        apiUrl,
        logo,
        colorStart,
        colorEnd,
        broadcastMessage,
        likesInterval,
        dbVersion,
        routes,
        availability,
        quality,
        display,
        beta,
        dataHolder
    };

    @Override
    public String getEntityName() {
        // getDbName returns this same string, so the entity name and the database name stay equal.
        return "City";
    }

    @Override
    public int getEntityId() {
        // City is entity 1. FavRoute and FavStop use 4 and 5, so each entity id is used by one
        // class only.
        return 1;
    }

    @Override
    public Class<City> getEntityClass() {
        return City.class;
    }

    @Override
    public String getDbName() {
        return "City";
    }

    @Override
    public io.objectbox.Property<City>[] getAllProperties() {
        // The shared static array itself is returned, so callers must leave its entries untouched.
        return __ALL_PROPERTIES;
    }

    @Override
    public io.objectbox.Property<City> getIdProperty() {
        return id;
    }

    @Override
    public IdGetter<City> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<City> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Stateless, so the single instance in __ID_GETTER serves every call.
     */
    static final class CityIdGetter implements IdGetter<City> {
        @Override
        public long getId(City object) {
            // Reads the id from the object's getter, so a null object throws NullPointerException.
            return object.getId();
        }
    }
}
