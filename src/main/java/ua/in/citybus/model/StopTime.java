/*
 * An immutable record for one stop of one route direction, built by RouteTimetable.loadDirection.
 * That method passes the entry id as kind, the running sum of preset-dwell segment lengths as
 * speed, the stop's getOrder value as order and the direction as kindCode.
 */
package ua.in.citybus.model;

public class StopTime {

    private final long kind;

    /**
     * Distance from that direction's start.
     */
    private final double distance;

    private final double segmentLength;

    /**
     * Cumulative time at this stop, counted from the direction's first stop.
     */
    private final int arrivalTime;

    private final int dwellTime;

    private final double speed;

    private final int index;

    private final int stopId;

    private final int order;

    private final byte kindCode;

    public byte getKind() {
        return kindCode;
    }

    public double getDistance() {
        return distance;
    }

    public int getOrder() {
        return order;
    }

    public int getIndex() {
        return index;
    }

    public int getStopId() {
        return stopId;
    }

    public double getSegmentLength() {
        return segmentLength;
    }

    /**
     * With no preset value, a segment of 500 gives (int) 89.99… = 89.
     */
    public int getDwellTime() {
        // without a preset value, estimate it from the segment length
        return dwellTime <= 0 ? (int) (segmentLength * 3.5999999046325684 / 20.0) : dwellTime;
    }

    public int getArrivalTime() {
        return arrivalTime;
    }

    public double getSpeed() {
        return speed;
    }

    StopTime(long kind, int index, int stopId, double distance, double segmentLength, int arrivalTime, int dwellTime, double speed, int order, byte kindCode) {
        this.kind = kind;
        this.index = index;
        this.stopId = stopId;
        this.distance = distance;
        this.segmentLength = segmentLength;
        this.arrivalTime = arrivalTime;
        this.dwellTime = dwellTime;
        this.speed = speed;
        this.order = order;
        this.kindCode = kindCode;
    }
}
