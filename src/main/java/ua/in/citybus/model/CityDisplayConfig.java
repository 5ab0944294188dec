package ua.in.citybus.model;

/**
 * Display settings of the current city, set when it is selected.
 */
public class CityDisplayConfig {
	public static int stopRadius;
	public static int stopRadiusDouble;
	public static float stopRadiusMeters;
	// how vehicle markers move (2: animated), their frame rate, and the map's bearing in degrees
	static int drawMode;
	static int framerate;
	static float mapBearing;

	public static void setDrawMode(int mode) {
		drawMode = mode;
	}

	public static void setFramerate(int rate) {
		framerate = rate;
	}

	public static float getMapBearing() {
		return mapBearing;
	}
}
