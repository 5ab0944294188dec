/*
 * Persists SearchItem objects through ObjectBox: the nested factory builds a cursor tied to a
 * transaction, and put sends the entity's fields to the native store and writes the returned id
 * back into the entity. The property ids are read once from SearchItemEntityInfo into static
 * fields, and put uses them to tag each value.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Writes SearchItem in two native calls: address and type, then lat and lng with the id.
 */
@SuppressWarnings("unused")
public final class SearchItemCursor extends Cursor<SearchItem> {
	private final static SearchItemEntityInfo.IdGetter idGetter = SearchItemEntityInfo.idGetter;
	private final static int addressProperty = SearchItemEntityInfo.addressProperty.id;
	private final static int typeProperty = SearchItemEntityInfo.typeProperty.id;
	private final static int latProperty = SearchItemEntityInfo.latProperty.id;
	private final static int lngProperty = SearchItemEntityInfo.lngProperty.id;

	static final class CursorFactory implements io.objectbox.internal.CursorFactory<SearchItem> {
		@Override
		public Cursor<SearchItem> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new SearchItemCursor(tx, cursor, boxStore);
		}
	}

	@Override
	public long getId(SearchItem entity) {
		return idGetter.getId(entity);
	}

	@Override
	public long put(SearchItem entity) {
		String address = entity.getAddress();
		// A null address is paired with property id 0, so that string slot is left out of the
		// write instead of being stored.
		int idAddress = address != null? addressProperty: 0;

		// PUT_FLAG_FIRST opens the put. The id argument is 0 because only the closing call carries
		// the entity's id.
		collect313311(
			cursor, 0, PUT_FLAG_FIRST, idAddress, address, 0, null, 0, null, 0, null,
			typeProperty, entity.getType(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

		// PUT_FLAG_COMPLETE closes the put with the entity's current id. ObjectBox treats an id of
		// 0 as a new object and returns the id it assigns.
		long id = collect002033(
			cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			latProperty, entity.getLat(), lngProperty, entity.getLng(), 0, 0);

		// The id is written back so that a later put of the same object updates that row rather
		// than inserting a new one.
		entity.setId(id);
		return id;
	}

	public SearchItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, SearchItemEntityInfo.INSTANCE, boxStore);
	}
}
