/*
 * Builds one arrival prediction for a tracked vehicle at a given stop time. The constructor runs
 * computeOffset first, then computeEstimate, which also sets the justDeparted, estimated,
 * lastDelta and speedFactor fields. It then turns the estimate into the seconds left and a clock
 * label. computeEstimate finds the last stop the vehicle passed with findPrevious and pro-rates
 * the schedule between stops with computeDelay. Every value is fixed after construction except
 * getColor, which also reads the current time.
 */
package ua.in.citybus.model;

import android.graphics.Color;

import androidx.collection.LongSparseArray;
import androidx.core.math.MathUtils;

import java.util.ArrayList;

import ads.UiUtils;

public class Arrival {

    private final RouteArrival vehicle;

    /**
     * Set by computeEstimate when the vehicle reported status 0 less than three minutes ago.
     */
    private boolean justDeparted;

    /**
     * True when the result comes from a schedule fallback rather than from the stretch between the
     * previous stop and this one; the constructor then never lets minutesLeft fall below
     * lastDelta.
     */
    private boolean estimated;

    private final StopTime stopTime;

    /**
     * Holds a path distance from the vehicle to this stop, as computed by computeOffset, or -1
     * when the vehicle has no point on the path.
     */
    private final double offsetSeconds;

    /**
     * Holds seconds: the constructor adds it to now as minutesLeft * 1000 milliseconds.
     */
    private int minutesLeft;

    /**
     * -1000 is the same sentinel computeEstimate returns when it cannot estimate.
     */
    private int lastDelta = -1000;

    /**
     * Ratio of getSpeed differences to getDistance differences over the stretch used; getColor
     * moves toward red as it drops below 1.
     */
    private double speedFactor;

    private final String label;

    /**
     * Measures both positions from the start of the whole path. A kind-2 stop is shifted by the
     * forward length, and a stop behind the vehicle is pushed one full path length ahead. Example:
     * total length 10000, forward length 6000, a kind-2 stop at 1000 gives 7000; with the vehicle
     * at 8000 the offset is 7000 + 10000 - 8000 = 9000.
     */
    private double computeOffset() {
        if (vehicle.getPointIndex() >= 0) {
            double vehicleLength = vehicle.getRoute().getPath().getDistance(0, vehicle.getPointIndex(), false) + vehicle.getPointOffset();
            double arrivalLength = stopTime.getDistance() + (stopTime.getKind() == 2 ? vehicle.getRoute().getLengthForward() : 0);
            double arrivalOffset = arrivalLength < vehicleLength ? vehicle.getRoute().getPath().getTotalLength() : 0;
            double offset = arrivalLength + arrivalOffset - vehicleLength;
            return offset;
        }
        return -1;
    }

    /**
     * Returns seconds from the vehicle's report to arrival. It returns -1000 when the vehicle has
     * no point, or reported status above 3 more than three minutes ago, or, with no stop passed
     * yet, the stop belongs to the other direction.
     */
    private int computeEstimate() {
        if (vehicle.getPointIndex() >= 0 && (vehicle.getStatus() <= 3 || UiUtils.now() - vehicle.getTimestamp() <= 3 * 60000)) {
            justDeparted = vehicle.getStatus() == 0 && UiUtils.now() - vehicle.getTimestamp() < 3 * 60000;
            byte direction = getDirection();
            Route route = vehicle.getRoute();
            ArrayList<Long> stopIds = route.getStopIds(direction);
            LongSparseArray<StopTime> times = route.getStopsByDirection(direction);
            StopTime previous = findPrevious(direction, stopIds, times);
            double speedFactor = 1;
            int deltaA = 0;

            // No stop passed yet in this direction, so the stop's own arrival time counts from the
            // start of the run.
            if (previous == null) {
                if (direction != stopTime.getKind())
                    return -1000;
                estimated = true;
                lastDelta = stopTime.getArrivalTime();
                if (stopTime.getDistance() > 0)
                    speedFactor = stopTime.getSpeed() / stopTime.getDistance();
            } else {
                // The stop lies in the other direction, or the route has missing length and the
                // stop is not after the previous one. The time is then the delay to this
                // direction's last stop plus the stop's own arrival time.
                if (direction != stopTime.getKind() || (route.hasMissingLength() && previous.getIndex() >= stopTime.getIndex())) {
                    estimated = true;
                    StopTime last = times.get(stopIds.get(stopIds.size() - 1));
                    if (last == null)
                        return -1000;
                    // No delay when the previous stop already is the last one.
                    int difference = previous.equals(last) ? 0 : computeDelay(previous, last, direction, route);
                    if (route.hasMissingLength())
                        difference += last.getDwellTime();

                    this.lastDelta = stopTime.getArrivalTime();
                    // Both denominators add the rest of this direction to the stretch into the
                    // stop's direction.
                    double speedDenom = last.getSpeed() - previous.getSpeed() + stopTime.getSpeed();
                    double distDenom = last.getDistance() - previous.getDistance() + stopTime.getDistance();
                    this.speedFactor = distDenom > 0 ? speedDenom / distDenom : 1;
                    return difference + this.lastDelta;
                }
                // A vehicle slower than 4 at the first stop and within 50 of it marks the result
                // as estimated.
                if (previous.getIndex() == 0 && vehicle.getSpeed() < 4)
                    estimated = Math.abs(route.getPath().getDistance(direction == 1 ? 0 : route.getMidpoint(), vehicle.getPointIndex(), false) + vehicle.getPointOffset() - previous.getDistance()) < 50 || deltaA != 0;
                // Normal case: the scheduled gap from the previous stop minus the part already
                // travelled.
                deltaA = computeDelay(previous, stopTime, direction, route);
                double speedDenom = stopTime.getSpeed() - previous.getSpeed();
                double distDenom = stopTime.getDistance() - previous.getDistance();
                speedFactor = distDenom > 0 ? speedDenom / distDenom : 1;
                lastDelta = deltaA;
            }
            this.speedFactor = speedFactor;
            return lastDelta;
        }
        return -1000;
    }

    /**
     * Walks the direction's stops in order. It returns the last one whose distance does not exceed
     * the vehicle's distance from that direction's start, which is index 0 for direction 1 and the
     * midpoint otherwise. It returns null when the vehicle is before the first stop. Distances
     * must rise along the list for the early return to hold.
     */
    private StopTime findPrevious(byte direction, ArrayList<Long> stopIds, LongSparseArray<StopTime> times) {
        Route route = vehicle.getRoute();
        DistanceModel pathA = route.getPath();
        double vehicleLengthA = pathA.getDistance(direction == 1 ? 0 : route.getMidpoint(), vehicle.getPointIndex(), false) + vehicle.getPointOffset();
        StopTime previous = null;

        for (int i = 0; i < stopIds.size(); i++) {
            long id = stopIds.get(i);
            StopTime t = times.get(id);
            if (t.getDistance() > vehicleLengthA)
                return previous;
            previous = t;
        }

        return previous;
    }

    /**
     * Pro-rates the previous stop's dwell by the share of its segment already covered. Example:
     * previous at time 100, current at 400, dwell 200, segment 1000, vehicle 250 past previous
     * gives delay 50 and result 400 - 100 - 50 = 250.
     */
    private int computeDelay(StopTime previous, StopTime current, byte direction, Route route) {
        double distance = route.getPath().getDistance(direction == 1 ? 0 : route.getMidpoint(), vehicle.getPointIndex(), false) + vehicle.getPointOffset() - previous.getDistance();
        double delay = previous.getDwellTime() * distance / previous.getSegmentLength();
        return current.getArrivalTime() - previous.getArrivalTime() - (int) delay;
    }

    public RouteArrival getVehicle() {
        return vehicle;
    }

    public int getColor() {
        // speedCondition runs from 1 to 2, taking the larger of a low speedFactor and the report
        // age beyond one minute, which reaches its cap at three minutes. The colour moves from
        // (24,128,255) at 1 to (255,24,96) at 2. A two-minute-old report with speedFactor 1 gives
        // 1.5 and (139,76,175).
        float speedCondition = Math.max(MathUtils.clamp(1 - (float) speedFactor, 0f, 1f), MathUtils.clamp((UiUtils.now() - vehicle.getTimestamp() - 60000) / 120000f, 0f, 1f)) + 1;
        int deltaRed = (int) (24 + 231 * (speedCondition - 1));
        int deltaGreen = (int) (24 + 104 * (1 - Math.abs(1 - speedCondition)));
        int deltaBlue = (int) (96 + 159 * (1 - Math.abs(1 - speedCondition)));
        return Color.rgb(MathUtils.clamp(deltaRed, 24, 255), MathUtils.clamp(deltaGreen, 24, 128), MathUtils.clamp(deltaBlue, 96, 255));
    }

    public byte getDirection() {
        // 1 before the midpoint index, 2 at or after it, 0 with no point.
        return vehicle.getPointIndex() >= 0 ? (vehicle.getPointIndex() < vehicle.getRoute().getMidpoint() ? (byte) 1 : (byte) 2) : 0;
    }

    public double getOffset() {
        return offsetSeconds;
    }

    public int getMinutes() {
        return minutesLeft;
    }

    public String getLabel() {
        return label;
    }

    public boolean isJustDeparted() {
        return justDeparted;
    }

    public boolean isEstimated() {
        return estimated;
    }

    public Arrival(RouteArrival vehicle, StopTime stopTime) {
        this.vehicle = vehicle;
        this.stopTime = stopTime;
        offsetSeconds = computeOffset();
        int estimate = computeEstimate();
        // Subtracts the seconds elapsed since the vehicle's report. Example: an estimate of 300
        // with a 60-second-old report gives 240.
        this.minutesLeft = estimate - (int) (UiUtils.now() - vehicle.getTimestamp()) / 1000;
        // Estimated results never show earlier than lastDelta as set by computeEstimate.
        if (estimated && minutesLeft < lastDelta)
            minutesLeft = lastDelta;
        // Values below -30, including the -1000 sentinel for a report not from the future, give an
        // empty label. Otherwise the label is the clock time of arrival, with '+' for estimates.
        this.label = minutesLeft >= -30 ? (UiUtils.formatDate("HH:mm", UiUtils.now() + minutesLeft * 1000L) + (estimated ? "+" : "")) : "";
    }
}
