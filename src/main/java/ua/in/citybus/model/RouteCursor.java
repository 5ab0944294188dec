/*
 * Writes one Route into the store through a chain of native collect calls on the inherited cursor
 * handle. The first call carries PUT_FLAG_FIRST and the last carries PUT_FLAG_COMPLETE with the
 * entity's id, and only that last call returns the stored id. The calls in between add further
 * values to the same pending record, so they must run in this order within one put.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Writes Route through the native collect calls, in the slot order of CityCursor.
 */
@SuppressWarnings("unused")
public final class RouteCursor extends Cursor<Route> {
	/**
	 * The property ids are read once at class load, so put never has to look them up.
	 */
	private final static RouteEntityInfo.IdGetter idGetter = RouteEntityInfo.idGetter;
	private final static int trackerIdProperty = RouteEntityInfo.trackerIdProperty.id;
	private final static int typeProperty = RouteEntityInfo.typeProperty.id;
	private final static int nameProperty = RouteEntityInfo.nameProperty.id;
	private final static int nameNumericProperty = RouteEntityInfo.nameNumericProperty.id;
	private final static int priceProperty = RouteEntityInfo.priceProperty.id;
	private final static int priceMinProperty = RouteEntityInfo.priceMinProperty.id;
	private final static int intervalMinProperty = RouteEntityInfo.intervalMinProperty.id;
	private final static int intervalMaxProperty = RouteEntityInfo.intervalMaxProperty.id;
	private final static int midpointProperty = RouteEntityInfo.midpointProperty.id;
	private final static int pointsProperty = RouteEntityInfo.pointsProperty.id;
	private final static int stopsForwardProperty = RouteEntityInfo.stopsForwardProperty.id;
	private final static int stopsBackwardProperty = RouteEntityInfo.stopsBackwardProperty.id;
	private final static int lengthForwardProperty = RouteEntityInfo.lengthForwardProperty.id;
	private final static int lengthBackwardProperty = RouteEntityInfo.lengthBackwardProperty.id;
	private final static int workStartProperty = RouteEntityInfo.workStartProperty.id;
	private final static int workEndProperty = RouteEntityInfo.workEndProperty.id;
	private final static int descriptionProperty = RouteEntityInfo.descriptionProperty.id;
	private final static int avgSpeedProperty = RouteEntityInfo.avgSpeedProperty.id;
	private final static int disabledProperty = RouteEntityInfo.disabledProperty.id;
	private final static int noteProperty = RouteEntityInfo.noteProperty.id;
	private final static int zoneProperty = RouteEntityInfo.zoneProperty.id;

	/**
	 * The store calls this to get a cursor bound to a transaction and its native handle.
	 */
	static final class CursorFactory implements io.objectbox.internal.CursorFactory<Route> {
		@Override
		public Cursor<Route> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new RouteCursor(tx, cursor, boxStore);
		}
	}

	@Override
	public long getId(Route entity) {
		return idGetter.getId(entity);
	}

	/**
	 * Nine strings, seven ints and five floats: two string calls, one mixed call, then the
	 * remaining int and floats. Ints go into long slots where those are free.
	 */
	@Override
	public long put(Route entity) {
		String name = entity.getName();
		// A slot id of 0 tells the native side to skip the slot, so a null string is left
		// unwritten rather than stored. Each string below follows the same rule.
		int idName = name != null? nameProperty: 0;
		String points = entity.getPoints();
		int idPoints = points != null? pointsProperty: 0;
		String stopsForward = entity.getStopsForward();
		int idStopsForward = stopsForward != null? stopsForwardProperty: 0;
		String stopsBackward = entity.getStopsBackward();
		int idStopsBackward = stopsBackward != null? stopsBackwardProperty: 0;

		// This call opens the record with PUT_FLAG_FIRST and holds the first four strings. The key
		// is 0 because the id is only given on the completing call.
		collect400000(
			cursor, 0, PUT_FLAG_FIRST, idName, name, idPoints, points, idStopsForward, stopsForward,
			idStopsBackward, stopsBackward);

		String workStart = entity.getWorkStart();
		int idWorkStart = workStart != null? workStartProperty: 0;
		String workEnd = entity.getWorkEnd();
		int idWorkEnd = workEnd != null? workEndProperty: 0;
		String description = entity.getDescription();
		int idDescription = description != null? descriptionProperty: 0;
		String note = entity.getNote();
		int idNote = note != null? noteProperty: 0;

		// This call carries flag 0, so it adds four more strings to the open record without
		// starting or finishing it.
		collect400000(
			cursor, 0, 0, idWorkStart, workStart, idWorkEnd, workEnd, idDescription, description,
			idNote, note);

		String zone = entity.getZone();
		int idZone = zone != null? zoneProperty: 0;

		// In this mixed call, the zone takes the first string slot, and the two remaining string
		// slots and the byte-array slot are zeroed. trackerId, type and nameNumeric fill the three
		// long slots, intervalMin, intervalMax and midpoint the three int slots, price the float
		// slot, and the double slot is left empty.
		collect313311(
			cursor, 0, 0, idZone, zone, 0, null, 0, null, 0, null,
			trackerIdProperty, entity.getTrackerId(),
			typeProperty, entity.getType(),
			nameNumericProperty, entity.getNameNumeric(),
			intervalMinProperty, entity.getIntervalMin(),
			intervalMaxProperty, entity.getIntervalMax(),
			midpointProperty, entity.getMidpoint(),
			priceProperty, entity.getPrice(), 0, 0);

		// The long slot takes disabled, the three float slots take priceMin and the two lengths,
		// and the second long slot and all doubles stay empty.
		collect002033(
			cursor, 0, 0, disabledProperty, entity.getDisabled(), 0, 0,
			priceMinProperty, entity.getPriceMin(), lengthForwardProperty, entity.getLengthForward(),
			lengthBackwardProperty, entity.getLengthBackward(), 0, 0, 0, 0, 0, 0);

		// This call closes the record with PUT_FLAG_COMPLETE and the entity's current id, and it
		// holds the last float, avgSpeed. The store returns the id it saved under, which is newly
		// assigned when the entity had none yet.
		long id = collect002033(
			cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, 0, 0, 0, avgSpeedProperty, entity.getAvgSpeed(),
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

		// The returned id is written back, so a later put of the same object updates its record
		// instead of adding another.
		entity.setId(id);
		return id;
	}

	public RouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, RouteEntityInfo.INSTANCE, boxStore);
	}
}
