/*
 * Persists Stop objects through ObjectBox: the nested factory gives a cursor tied to a
 * transaction, and put writes the stored fields in two calls and writes the returned id back into
 * the stop. Only trackerId, name, alt, lat, lng, routes and dir are written. Distance, routeIds,
 * favorite and highlighted never reach the store.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Writes Stop in two native calls: the four strings, then dir, lat and lng with the id.
 */
@SuppressWarnings("unused")
public final class StopCursor extends Cursor<Stop> {
	private final static StopEntityInfo.IdGetter idGetter = StopEntityInfo.idGetter;
	private final static int trackerIdProperty = StopEntityInfo.trackerIdProperty.id;
	private final static int nameProperty = StopEntityInfo.nameProperty.id;
	private final static int altProperty = StopEntityInfo.altProperty.id;
	private final static int latProperty = StopEntityInfo.latProperty.id;
	private final static int lngProperty = StopEntityInfo.lngProperty.id;
	private final static int routesProperty = StopEntityInfo.routesProperty.id;
	private final static int dirProperty = StopEntityInfo.dirProperty.id;

	static final class CursorFactory implements io.objectbox.internal.CursorFactory<Stop> {
		@Override
		public Cursor<Stop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new StopCursor(tx, cursor, boxStore);
		}
	}

	@Override
	public long getId(Stop entity) {
		return idGetter.getId(entity);
	}

	@Override
	public long put(Stop entity) {
		String trackerId = entity.getTrackerId();
		// Each string is checked for null. A null value is paired with property id 0 and is left
		// out of the write.
		int idTrackerId = trackerId != null? trackerIdProperty: 0;
		String name = entity.getName();
		int idName = name != null? nameProperty: 0;
		// alt is read through getDescription, which returns that field unchanged.
		String alt = entity.getDescription();
		int idAlt = alt != null? altProperty: 0;
		String routes = entity.getRoutes();
		int idRoutes = routes != null? routesProperty: 0;

		collect400000(
			cursor, 0, PUT_FLAG_FIRST, idTrackerId, trackerId, idName, name, idAlt, alt, idRoutes, routes);

		// dir is written as an int with lat and lng, including the -1 of a stop without a heading.
		// The existing id closes the put with PUT_FLAG_COMPLETE, and the store returns the id it
		// used.
		long id = collect002033(
			cursor, entity.getId(), PUT_FLAG_COMPLETE, dirProperty, entity.getDir(), 0, 0,
			latProperty, entity.getLat(), lngProperty, entity.getLng(), 0, 0, 0, 0, 0, 0, 0, 0);

		// The id is kept on the entity so that later puts update the same row.
		entity.setId(id);
		return id;
	}

	public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, StopEntityInfo.INSTANCE, boxStore);
	}
}
