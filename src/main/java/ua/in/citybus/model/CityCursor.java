/*
 * ObjectBox cursor that writes a City into the native store. put reads each persisted value
 * through the getters and passes it in four collect calls, because each call holds only a fixed
 * number of slots. The first call carries PUT_FLAG_FIRST and the last carries PUT_FLAG_COMPLETE
 * together with the entity id. The id the store returns is written back into the City. Property
 * ids come from the City_ metadata.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings("unused")
public final class CityCursor extends Cursor<City> {
	/**
	 * Reads the entity id through the generated City_ getter, not through City.getId.
	 */
	private final static City_.CityIdGetter idProperty = City_.__ID_GETTER;
	private final static int nameProperty = City_.name.id;
	private final static int regionProperty = City_.region.id;
	private final static int latProperty = City_.lat.id;
	private final static int lngProperty = City_.lng.id;
	private final static int zoomProperty = City_.zoom.id;
	private final static int radiusProperty = City_.radius.id;
	private final static int urlProperty = City_.url.id;
	private final static int apiUrlProperty = City_.apiUrl.id;
	private final static int logoProperty = City_.logo.id;
	private final static int colorStartProperty = City_.colorStart.id;
	private final static int colorEndProperty = City_.colorEnd.id;
	private final static int broadcastMessageProperty = City_.broadcastMessage.id;
	private final static int likesIntervalProperty = City_.likesInterval.id;
	private final static int dbVersionProperty = City_.dbVersion.id;
	private final static int routesProperty = City_.routes.id;
	private final static int availabilityProperty = City_.availability.id;
	private final static int qualityProperty = City_.quality.id;
	private final static int displayProperty = City_.display.id;
	private final static int betaProperty = City_.beta.id;
	private final static int dataHolderProperty = City_.dataHolder.id;
	/**
	 * Lets ObjectBox create a CityCursor bound to a given transaction and native cursor handle.
	 */
	static final class CityCursorFactory implements io.objectbox.internal.CursorFactory<City> {
		@Override
		public Cursor<City> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
			return new CityCursor(tx, cursor, boxStore);
		}
	}
	
	@Override
	public long getId(City entity) {
		return idProperty.getId(entity);
	}
	
	@SuppressWarnings({"UnusedAssignment", "unused"})
	@Override
	public long put(City entity) {
		String name = entity.getName();
		// A property id of 0 marks the slot as unused, so a null name is not written. The same
		// pattern is used for every string below.
		int idName = name != null? nameProperty: 0;
		String region = entity.getRegion();
		int idRegion = region != null? regionProperty: 0;
		String url = entity.getUrl();
		int idUrl = url != null? urlProperty: 0;
		String apiUrl = entity.getApiUrl();
		int idApiUrl = apiUrl != null? apiUrlProperty: 0;
		
		// Intermediate calls pass 0 as the id. Only the final call supplies the real entity id and
		// receives the stored id back.
		collect400000(
			cursor, 0, PUT_FLAG_FIRST, idName, name, idRegion, region, idUrl, url, idApiUrl, apiUrl);
		
		String logo = entity.getLogo();
		int idLogo = logo != null? logoProperty: 0;
		String colorStart = entity.getColorStart();
		int idColorStart = colorStart != null? colorStartProperty: 0;
		String colorEnd = entity.getColorEnd();
		int idColorEnd = colorEnd != null? colorEndProperty: 0;
		String broadcastMessage = entity.getBroadcastMessage();
		int idBroadcastMessage = broadcastMessage != null? broadcastMessageProperty: 0;
		
		collect400000(
			cursor, 0, 0, idLogo, logo, idColorStart, colorStart, idColorEnd, colorEnd, idBroadcastMessage, broadcastMessage);
		
		// Widened to long so that it can go into one of the numeric slots of the next call.
		long interval = entity.getLikesInterval();
		
		String routes = entity.getRoutes();
		int idRoutes = routes != null? routesProperty: 0;
		String availability = entity.getAvailability();
		int idAvailability = availability != null? availabilityProperty: 0;
		
		String dataHolder = entity.getDataHolder();
		int idDataHolder = dataHolder != null? dataHolderProperty: 0;
		
		// The fourth string-like slot is left empty with 0 and null. Byte fields display and beta
		// are widened into integer slots, lat takes the float slot, and the trailing 0, 0 leaves
		// the last slot unused.
		collect313311(
			cursor, 0, 0, idRoutes, routes, idAvailability, availability, idDataHolder, dataHolder, 0, null,
			dbVersionProperty, entity.getDbVersion(),
			radiusProperty, entity.getRadius(),
			likesIntervalProperty, interval,
			qualityProperty, entity.getQuality(),
			displayProperty, entity.getDisplay(),
			betaProperty, entity.getBeta(),
			latProperty, entity.getLat(), 0, 0);
		// Carries the entity id and PUT_FLAG_COMPLETE, so the record is committed here. In
		// ObjectBox an id of 0 means a new object, and the store assigns one.
		long id = collect002033(
			cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, 0, 0, 0, lngProperty, entity.getLng(),
			zoomProperty, entity.getZoom(), 0, 0, 0, 0, 0, 0, 0, 0);
		
		// Writing the id back makes a later put of the same object update its record rather than
		// insert a new one.
		entity.setId(id);
		return id;
	}
	
	public CityCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, City_.__INSTANCE, boxStore);
	}
}
