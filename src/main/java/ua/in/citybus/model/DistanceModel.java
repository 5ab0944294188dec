package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A route path parsed from "lat,lng;lat,lng;...". The path is a loop: the last point leads back
 * to the first.
 */
public class DistanceModel {
	private final List<PathPoint> points;
	private final double totalLength;

	private DistanceModel(List<PathPoint> points, double totalLength) {
		this.points = points;
		this.totalLength = totalLength;
	}

	public static DistanceModel parse(String raw) {
		List<LatLng> positions = new ArrayList<>();
		if (raw != null && raw.length() > 0) {
			for (String pair : raw.split(";")) {
				String[] parts = pair.split(",");
				positions.add(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
			}
		}
		List<PathPoint> points = new ArrayList<>(positions.size());
		double distance = 0;
		for (int i = 0, n = positions.size(); i < n; i++) {
			LatLng next = positions.get((i + 1) % n);
			double offset = SphericalUtil.computeDistanceBetween(positions.get(i), next);
			points.add(new PathPoint(positions.get(i), (float) distance, offset, SphericalUtil.computeHeading(positions.get(i), next)));
			distance += offset;
		}
		return new DistanceModel(points, distance);
	}

	public List<PathPoint> getPoints() {
		return points;
	}

	public int size() {
		return points.size();
	}

	public PathPoint get(int index) {
		return points.get(index);
	}

	public PathPoint pathPointAfter(int index) {
		return points.get((index + 1) % points.size());
	}

	/**
	 * Path distance from one point to another. With wrap, a point behind the first is reached
	 * around the loop.
	 */
	public double getDistance(int fromIndex, int toIndex, boolean wrap) {
		double distance = points.get(toIndex).getOrder() - points.get(fromIndex).getOrder();
		return wrap && distance < 0 ? distance + totalLength : distance;
	}

	public double getTotalLength() {
		return totalLength;
	}

	/**
	 * The angle in degrees (0-180) between two headings, e.g. 350 and 10 give 20.
	 */
	public static double angleOf(double bearing, double heading) {
		double angle = Math.abs(bearing - heading) % 360;
		return angle > 180 ? 360 - angle : angle;
	}
}
