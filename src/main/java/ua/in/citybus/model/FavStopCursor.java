/*
 * ObjectBox cursor for FavStop. put sends the name, the stop id and the order in one collect call
 * flagged both first and complete, and copies the id the store returns back into the entity.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings("unused")
public final class FavStopCursor extends Cursor<FavStop> {
    private final static FavStop_.FavStopIdGetter idProperty = FavStop_.__ID_GETTER;
    private final static int nameProperty = FavStop_.name.id;
    private final static int stopIdProperty = FavStop_.stopId.id;
    private final static int orderProperty = FavStop_.order.id;
    
    static final class FavStopCursorFactory implements io.objectbox.internal.CursorFactory<FavStop> {
        @Override
        public Cursor<FavStop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FavStopCursor(tx, cursor, boxStore);
        }
    }
    
    @Override
    public long getId(FavStop entity) {
        return idProperty.getId(entity);
    }
    
    @Override
    public long put(FavStop entity) {
        String name = entity.getName();
        // A null name gets property id 0, so its slot is skipped.
        int idName = name != null? nameProperty: 0;
        long stopId = entity.getStopId();
        int order = entity.getOrder();
        
        // Only the first string slot is used; stopId and order take the first two numeric slots
        // and the remaining pairs are zero.
        long id = collect313311(
            cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
            idName, name, 0, null, 0, null, 0, null,
            stopIdProperty, stopId, orderProperty, order, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        
        entity.setId(id);
        return id;
    }
    
    public FavStopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FavStop_.__INSTANCE, boxStore);
    }
}
