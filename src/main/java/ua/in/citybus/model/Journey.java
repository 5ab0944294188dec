/*
 * Describes a trip on one route (kind 1) or on two routes with a change (kind 2). The rider boards
 * at stopA and leaves at stopB on routeA, and on transfers then boards at stopC and leaves at
 * stopD on routeB. Durations and costs are worked out lazily from the route timetables and cached.
 * compareTo ranks journeys by getSpeed, which is a route price, then by the score from
 * getDistance, then by route intervals. A journey parcels its cost caches but not its duration
 * caches, which are recomputed after restore.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.LongSparseArray;

public class Journey implements Comparable<Journey>, Parcelable {

    private final Route routeA;

    private Route routeB;

    private final Stop stopA;

    private final Stop stopB;

    private Stop stopC;

    private Stop stopD;

    /**
     * Null until getCostForward first runs; written to the parcel, so a restored journey keeps it.
     */
    private Double cachedCostForward;

    private Double cachedCostBackward;

    private final byte directionForward;

    private byte directionBackward;

    /**
     * Null until first read; not parcelled, so recomputed after restore.
     */
    private Integer cachedDurationForward;

    private Integer cachedDurationBackward;

    private boolean reversed;

    /**
     * 1 for single-leg and 2 for transfer, as set by the two constructors.
     */
    private final int kind;

    /**
     * The timetable difference between the two stops in this direction, or -1 when either stop is
     * missing from it.
     */
    public int getDurationForward() {
        if (cachedDurationForward == null) {
            LongSparseArray<StopTime> stops = routeA.getStopsByDirection(directionForward);
            StopTime a = stops.get(stopA.getId());
            StopTime b = stops.get(stopB.getId());
            cachedDurationForward = a != null && b != null ? b.getArrivalTime() - a.getArrivalTime() : -1;
        }

        return cachedDurationForward;
    }

    public int getDurationBackward() {
        if (cachedDurationBackward == null) {
            LongSparseArray<StopTime> stops = routeB.getStopsByDirection(directionBackward);
            StopTime c = stops.get(stopC.getId());
            StopTime d = stops.get(stopD.getId());
            cachedDurationBackward = c != null && d != null ? d.getArrivalTime() - c.getArrivalTime() : -1;
        }

        return cachedDurationBackward;
    }

    public int getKind() {
        return kind;
    }

    public boolean isSingleLeg() {
        return kind == 1;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isTransfer() {
        return kind == 2;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    @Override
    public int compareTo(Journey j) {
        // Price comes first, and a zero price sorts after any non-zero one. getDistance decides
        // only when the rounded difference is non-zero: 100.3 vs 100.6 rounds -0.3 to 0 and falls
        // through, while 100.3 vs 100.9 rounds to -1 and compares. Equal sort keys fall back to
        // stop count.
        if (getSpeed() != j.getSpeed())
            return getSpeed() == 0 ? 1 : (j.getSpeed() == 0 ? -1 : (getSpeed() < j.getSpeed() ? -1 : 1));
        else if (Math.round(getDistance() - j.getDistance()) != 0)
            return Double.compare(getDistance(), j.getDistance());
        else if (getSortKey() == j.getSortKey())
            return Integer.compare(getStopCount(), j.getStopCount());
        return getSortKey() - j.getSortKey();
    }

    /**
     * Stage 0 is the first leg; any other stage gives the second.
     */
    public byte getDirection(int stage) {
        return stage == 0 ? directionForward : directionBackward;
    }

    public double getCostForward() {
        // The track length from the boarding stop to the exit stop on routeA, wrapping past the
        // end of the direction as RouteTimetable.travelTime does.
        if (cachedCostForward == null) {
            RouteTimetable collection = routeA.getStopCollection();
            cachedCostForward = collection.travelTime(stopA.getId(), stopB.getId(), directionForward, routeA.getLength(directionForward));
        }

        return cachedCostForward;
    }

    public double getCostBackward() {
        if (cachedCostBackward == null) {
            RouteTimetable collection = routeB.getStopCollection();
            cachedCostBackward = collection.travelTime(stopC.getId(), stopD.getId(), directionBackward, routeB.getLength(directionBackward));
        }

        return cachedCostBackward;
    }

    public int getStopCount() {
        return isTransfer() ? routeA.getIntervalMax() + routeB.getIntervalMax() : routeA.getIntervalMax();
    }

    public int getSortKey() {
        return isTransfer() ? routeA.getIntervalMin() + routeB.getIntervalMin() : routeA.getIntervalMin();
    }

    /**
     * A transfer price is the sum of both legs, but 0 when either leg is 0, so compareTo puts it
     * last.
     */
    public float getSpeed() {
        float output;
        if (isTransfer())
            output = routeA.getPrice() == 0 || routeB.getPrice() == 0 ? 0 : routeA.getPrice() + routeB.getPrice();
        else
            output = routeA.getPrice();
        return output;
    }

    public double getDistance() {
        // Adds the stops' getDistance values and each ride length divided by 8; transfers also add
        // the distance from stopB to stopC. Single-leg example: 100 + 800 / 8 + 50 = 250.
        return kind == 2 ? stopA.getDistance() + getCostForward() / 8.0 + stopB.distanceTo(stopC) + getCostBackward() / 8.0 + stopD.getDistance() : stopA.getDistance() + getCostForward() / 8.0 + stopB.getDistance();
    }

    public Route getRoute(int stage) {
        return stage == 0 ? routeA : routeB;
    }

    public Route getRouteA() {
        return routeA;
    }

    public Route getRouteB() {
        return routeB;
    }

    public Stop getStopB() {
        return stopB;
    }

    public Stop getStopA() {
        return stopA;
    }

    public Stop getStopD() {
        return stopD;
    }

    public Stop getStopC() {
        return stopC;
    }

    public Stop getExitStop(int stage) {
        return stage == 0 ? stopB : stopD;
    }

    public Stop getBoardStop(int stage) {
        return stage == 0 ? stopA : stopC;
    }

    /**
     * A transfer journey, which starts not reversed.
     */
    public Journey(Route routeA, Route routeB, Stop stopA, Stop stopB, Stop stopC, Stop stopD, byte directionForward, byte directionBackward) {
        this.kind = 2;
        this.routeA = routeA;
        this.routeB = routeB;
        this.stopA = stopA;
        this.stopB = stopB;
        this.stopC = stopC;
        this.stopD = stopD;
        this.directionForward = directionForward;
        this.directionBackward = directionBackward;
        this.reversed = false;
    }

    /**
     * A single-leg journey, which starts reversed; routeB and stops C and D stay null.
     */
    public Journey(Route route, Stop from, Stop to, byte direction) {
        this.kind = 1;
        this.routeA = route;
        this.stopA = from;
        this.stopB = to;
        this.directionForward = direction;
        this.reversed = true;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one side alone
     * breaks restore.
     */
    public Journey(Parcel in) {
        routeA = in.readParcelable(Route.class.getClassLoader());
        routeB = in.readParcelable(Route.class.getClassLoader());
        stopA = in.readParcelable(Stop.class.getClassLoader());
        stopB = in.readParcelable(Stop.class.getClassLoader());
        stopC = in.readParcelable(Stop.class.getClassLoader());
        stopD = in.readParcelable(Stop.class.getClassLoader());
        cachedCostForward = (Double) in.readValue(Double.class.getClassLoader());
        cachedCostBackward = (Double) in.readValue(Double.class.getClassLoader());
        directionForward = in.readByte();
        directionBackward = in.readByte();
        reversed = in.readByte() != 0;
        kind = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(routeA, flags);
        dest.writeParcelable(routeB, flags);
        dest.writeParcelable(stopA, flags);
        dest.writeParcelable(stopB, flags);
        dest.writeParcelable(stopC, flags);
        dest.writeParcelable(stopD, flags);
        dest.writeValue(cachedCostForward);
        dest.writeValue(cachedCostBackward);
        dest.writeByte(directionForward);
        dest.writeByte(directionBackward);
        dest.writeByte((byte) (reversed ? 1 : 0));
        dest.writeInt(kind);
    }

    public static final Parcelable.Creator<Journey> CREATOR = new Parcelable.Creator<Journey>() {
        @Override
        public Journey createFromParcel(Parcel in) {
            return new Journey(in);
        }

        @Override
        public Journey[] newArray(int size) {
            return new Journey[size];
        }
    };
}
