/*
 * ObjectBox cursor for FavRoute. put writes name, routes, route-names JSON and order in a single
 * collect call that carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE, because all the values fit
 * into one call's slots. The returned id is then stored back on the entity.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings("unused")
public final class FavRouteCursor extends Cursor<FavRoute> {
	private final static FavRoute_.FavRouteIdGetter idProperty = FavRoute_.__ID_GETTER;
	private final static int nameProperty = FavRoute_.name.id;
	private final static int routesProperty = FavRoute_.routes.id;
	private final static int routeNamesJsonProperty = FavRoute_.routeNamesJSON.id;
	private final static int orderProperty = FavRoute_.order.id;
	
	static final class FavRouteCursorFactory implements io.objectbox.internal.CursorFactory<FavRoute> {
		@Override
		public Cursor<FavRoute> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new FavRouteCursor(tx, cursor, boxStore);
		}
	}
	
	@Override
	public long getId(FavRoute entity) {
		return idProperty.getId(entity);
	}
	
	@SuppressWarnings({"UnusedAssignment", "unused"})
	@Override
	public long put(FavRoute entity) {
		String name = entity.getName();
		// Property id 0 marks a null string as an unused slot so that it is not written.
		int idName = name != null? nameProperty: 0;
		String routes = entity.getRoutes();
		int idRoutes = routes != null? routesProperty: 0;
		String json = entity.getRouteNamesJson();
		int idJson = json != null? routeNamesJsonProperty: 0;
		int order = entity.getOrder();
		
		// order is the only numeric value, and the zero pairs fill the unused numeric slots.
		long id = collect313311(
			cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
			idName, name, idRoutes, routes, idJson, json, 0, null,
			orderProperty, order, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		
		entity.setId(id);
		return id;
	}
	
	public FavRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, FavRoute_.__INSTANCE, boxStore);
	}
}
