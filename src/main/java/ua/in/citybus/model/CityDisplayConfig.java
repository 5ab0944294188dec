package ua.in.citybus.model;

/**
 * Display settings of the current city, set when it is selected.
 */
public class CityDisplayConfig {
	public static int stopRadius;
	public static int stopRadiusDouble;
	public static float stopRadiusMeters;
}
