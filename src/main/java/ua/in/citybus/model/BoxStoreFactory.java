/*
 * Describes the ObjectBox data model in code and returns a store builder for it. getModel adds six
 * entities to a ModelBuilder: City, Route, Stop, FavRoute, FavStop and SearchItem. Each gets its
 * numeric id and uid, its property ids, uids and types, and its flags, and the result is
 * serialized to bytes. builder() wraps those bytes in a BoxStoreBuilder and registers the entity
 * info object for each entity. The returned builder is not yet built; calling build() on it opens
 * the store.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.ModelBuilder.EntityBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/**
 * The store's model: every entity with its property ids, as the *Cursor and meta classes use them.
 * Uids are fixed: changing one makes an existing store a different model. City, Route and Stop
 * keep the ids of the city data, so their ids are self-assignable.
 */
public class BoxStoreFactory {
	
	/**
	 * Each call builds the model again and returns a new builder, so settings made on one returned
	 * builder do not carry over to the next.
	 */
	public static BoxStoreBuilder builder() {
		BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
		// Registers one entity info for each entity in the model, in the same order as getModel.
		// An entity added to one list also needs its counterpart in the other.
		builder.entity(City_.__INSTANCE);
		builder.entity(RouteEntityInfo.INSTANCE);
		builder.entity(StopEntityInfo.INSTANCE);
		builder.entity(FavRoute_.__INSTANCE);
		builder.entity(FavStop_.__INSTANCE);
		builder.entity(SearchItemEntityInfo.INSTANCE);
		return builder;
	}
	
	private static byte[] getModel() {
		ModelBuilder modelBuilder = new ModelBuilder();
		// The last entity id names the highest entity in the model: 6, with the uid of SearchItem.
		// A seventh entity would take id 7 and a new uid, and this call would move to match it.
		modelBuilder.lastEntityId(6, 8220999162637294993L);
		// Zero ids and uids, because the model declares no indexes and no relations. Links between
		// entities, such as FavStop.stopId or the routes strings, are plain values.
		modelBuilder.lastIndexId(0, 0L);
		modelBuilder.lastRelationId(0, 0L);
		buildEntityCity(modelBuilder);
		buildEntityRoute(modelBuilder);
		buildEntityStop(modelBuilder);
		buildEntityFavRoute(modelBuilder);
		buildEntityFavStop(modelBuilder);
		buildEntitySearchItem(modelBuilder);
		return modelBuilder.build();
	}
	
	private static void buildEntityCity(ModelBuilder modelBuilder) {
		EntityBuilder entityBuilder = modelBuilder.entity("City");
		// lastPropertyId is 21, which matches dataHolder, the highest property id. A new City
		// property would take 22 with a new uid.
		entityBuilder.id(1, 427561975793056176L).lastPropertyId(21, 7439204122125918827L);
		// With USE_NO_ARG_CONSTRUCTOR, objects are read back by calling the no-argument
		// constructor and then setting each property.
		entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
		
		// ID_SELF_ASSIGNABLE lets the app choose the id on put, which is how a city keeps its id
		// from the city data.
		entityBuilder.property("id", PropertyType.Long).id(1, 3136521233510295417L)
			.flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
		entityBuilder.property("name", PropertyType.String).id(2, 5213695632248095383L);
		entityBuilder.property("region", PropertyType.String).id(3, 8117702095651097042L);
		// NOT_NULL marks properties stored with a value in every object. The String properties
		// carry no flag and may be null.
		entityBuilder.property("lat", PropertyType.Float).id(4, 7571679419794037780L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("lng", PropertyType.Float).id(5, 3783760116467003044L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("zoom", PropertyType.Float).id(6, 644647452820727308L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("radius", PropertyType.Int).id(7, 2952461492396136677L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("url", PropertyType.String).id(8, 5389667966619017585L);
		entityBuilder.property("apiUrl", PropertyType.String).id(9, 5212445591597283840L);
		entityBuilder.property("logo", PropertyType.String).id(10, 5534750974224471989L);
		entityBuilder.property("colorStart", PropertyType.String).id(11, 2944325387161473244L);
		entityBuilder.property("colorEnd", PropertyType.String).id(12, 3083644152341629997L);
		entityBuilder.property("broadcastMessage", PropertyType.String).id(13, 6759229774038579340L);
		entityBuilder.property("likesInterval", PropertyType.Int).id(14, 3730456047163664696L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("dbVersion", PropertyType.Long).id(15, 3967357267675901956L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("routes", PropertyType.String).id(16, 4739669184706326839L);
		entityBuilder.property("availability", PropertyType.String).id(17, 4928543731587210098L);
		entityBuilder.property("quality", PropertyType.Int).id(18, 3958557086452957364L)
			.flags(PropertyFlags.NOT_NULL);
		// display and beta are stored as single bytes, unlike the Int properties around them.
		entityBuilder.property("display", PropertyType.Byte).id(19, 7520388273649514024L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("beta", PropertyType.Byte).id(20, 4060636866607792108L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("dataHolder", PropertyType.String).id(21, 7439204122125918827L);
		
		entityBuilder.entityDone();
	}
	
	private static void buildEntityRoute(ModelBuilder modelBuilder) {
		EntityBuilder entityBuilder = modelBuilder.entity("Route");
		// Route property ids are not in declaration order, and 20 is absent. lastPropertyId 23
		// belongs to zone, the last one listed, so a new property would take 24.
		entityBuilder.id(2, 4752198174374320956L).lastPropertyId(23, 2424023024668892788L);
		entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
		
		entityBuilder.property("id", PropertyType.Long).id(1, 8609817951709688748L)
			.flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
		// Route stores trackerId as an Int, while Stop stores it as a String.
		entityBuilder.property("trackerId", PropertyType.Int).id(2, 5019659965580241046L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("type", PropertyType.Int).id(3, 2334516794337507446L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("name", PropertyType.String).id(4, 2891477240193358076L);
		entityBuilder.property("nameNumeric", PropertyType.Int).id(5, 4513310206830496508L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("price", PropertyType.Float).id(6, 469948690839758474L)
			.flags(PropertyFlags.NOT_NULL);
		// priceMin has id 22 although it is listed right after price (6). A property is tied to
		// its stored data by its id and uid, not by its place in this list.
		entityBuilder.property("priceMin", PropertyType.Float).id(22, 1295534270809675761L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("intervalMin", PropertyType.Int).id(7, 5753603968701889168L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("intervalMax", PropertyType.Int).id(8, 2119816089608274938L)
			.flags(PropertyFlags.NOT_NULL);
		// midpoint takes 17, between intervalMax (8) and points (9) in the list.
		entityBuilder.property("midpoint", PropertyType.Int).id(17, 6184931716051476012L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("points", PropertyType.String).id(9, 696149334004184067L);
		entityBuilder.property("stopsForward", PropertyType.String).id(10, 4205751843881488936L);
		entityBuilder.property("stopsBackward", PropertyType.String).id(11, 1746161792751438086L);
		entityBuilder.property("lengthForward", PropertyType.Float).id(12, 2013308536766162311L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("lengthBackward", PropertyType.Float).id(13, 8873298736767810810L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("workStart", PropertyType.String).id(14, 4614171957811104576L);
		entityBuilder.property("workEnd", PropertyType.String).id(15, 3001187582395292627L);
		entityBuilder.property("description", PropertyType.String).id(16, 3459804952932309114L);
		entityBuilder.property("avgSpeed", PropertyType.Float).id(18, 1291915500934928946L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("disabled", PropertyType.Int).id(21, 4733020287788694438L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("note", PropertyType.String).id(19, 4249488214384280516L);
		entityBuilder.property("zone", PropertyType.String).id(23, 2424023024668892788L);
		
		entityBuilder.entityDone();
	}
	
	private static void buildEntityStop(ModelBuilder modelBuilder) {
		EntityBuilder entityBuilder = modelBuilder.entity("Stop");
		// lastPropertyId 8 is alt, which is listed before lat (4).
		entityBuilder.id(3, 6136266901214006113L).lastPropertyId(8, 4751091294891656171L);
		entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
		
		entityBuilder.property("id", PropertyType.Long).id(1, 6051700866896206024L)
			.flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
		entityBuilder.property("trackerId", PropertyType.String).id(2, 2281542696914295817L);
		entityBuilder.property("name", PropertyType.String).id(3, 2886644495507420561L);
		// alt is listed third but has the highest id, 8.
		entityBuilder.property("alt", PropertyType.String).id(8, 4751091294891656171L);
		entityBuilder.property("lat", PropertyType.Float).id(4, 4459720350994556437L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("lng", PropertyType.Float).id(5, 4462788308158518887L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("routes", PropertyType.String).id(6, 2924389619164863581L);
		entityBuilder.property("dir", PropertyType.Int).id(7, 6658274987035022454L)
			.flags(PropertyFlags.NOT_NULL);
		
		entityBuilder.entityDone();
	}
	
	private static void buildEntityFavRoute(ModelBuilder modelBuilder) {
		EntityBuilder entityBuilder = modelBuilder.entity("FavRoute");
		entityBuilder.id(4, 744522386231735518L).lastPropertyId(5, 6664745219832155149L);
		entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
		
		// Plain ID without self-assignment: when a FavRoute is put with id 0, the store gives it a
		// new id.
		entityBuilder.property("id", PropertyType.Long).id(1, 5708779702486827464L)
			.flags(PropertyFlags.ID);
		entityBuilder.property("name", PropertyType.String).id(2, 5322510149776648630L);
		entityBuilder.property("routes", PropertyType.String).id(3, 4176357413930120612L);
		entityBuilder.property("routeNamesJSON", PropertyType.String).id(4, 518958751428251149L);
		// order is stored as a non-null int on every favourite route. FavStop has a property of
		// the same name.
		entityBuilder.property("order", PropertyType.Int).id(5, 6664745219832155149L)
			.flags(PropertyFlags.NOT_NULL);
		
		entityBuilder.entityDone();
	}
	
	private static void buildEntityFavStop(ModelBuilder modelBuilder) {
		EntityBuilder entityBuilder = modelBuilder.entity("FavStop");
		entityBuilder.id(5, 5576690023222389235L).lastPropertyId(4, 4635289919156254514L);
		entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
		
		entityBuilder.property("id", PropertyType.Long).id(1, 4419758780939676109L)
			.flags(PropertyFlags.ID);
		entityBuilder.property("name", PropertyType.String).id(2, 5043619890371073303L);
		// stopId holds a Stop id as a plain long, not a relation, so deleting that Stop leaves
		// this value unchanged.
		entityBuilder.property("stopId", PropertyType.Long).id(3, 5537867026696553061L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("order", PropertyType.Int).id(4, 4635289919156254514L)
			.flags(PropertyFlags.NOT_NULL);
		
		entityBuilder.entityDone();
	}
	
	private static void buildEntitySearchItem(ModelBuilder modelBuilder) {
		EntityBuilder entityBuilder = modelBuilder.entity("SearchItem");
		// SearchItem is entity 6, the one lastEntityId points at. Its lastPropertyId 5 is type,
		// which is listed second.
		entityBuilder.id(6, 8220999162637294993L).lastPropertyId(5, 5390876419688545194L);
		entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
		
		entityBuilder.property("id", PropertyType.Long).id(1, 5240005208538094924L)
			.flags(PropertyFlags.ID);
		entityBuilder.property("address", PropertyType.String).id(2, 6364231197051843997L);
		// type has id 5, so it sits between address (2) and lat (3) in the list while holding the
		// highest id.
		entityBuilder.property("type", PropertyType.Byte).id(5, 5390876419688545194L)
			.flags(PropertyFlags.NOT_NULL);
		// Coordinates are Double here but Float in City and Stop, so a search item keeps more
		// precision than a city or a stop.
		entityBuilder.property("lat", PropertyType.Double).id(3, 7460036539516491845L)
			.flags(PropertyFlags.NOT_NULL);
		entityBuilder.property("lng", PropertyType.Double).id(4, 6282217426556209920L)
			.flags(PropertyFlags.NOT_NULL);
		
		entityBuilder.entityDone();
	}
}
