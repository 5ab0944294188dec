/*
 * Parses each route direction's stop list from JSON into StopTime records keyed by entry id, plus
 * the ids in route order. directionBetween tells which direction serves a trip from one stop to
 * another. travelTime gives the track length between two stops and wraps past the end of a
 * direction. The constructor loads the forward list as direction 1 and the backward list as
 * direction 2.
 */
package ua.in.citybus.model;

import androidx.collection.LongSparseArray;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;

public class RouteTimetable {

    private final LongSparseArray<StopTime> forwardTimes;

    private final LongSparseArray<StopTime> backwardTimes;

    private final ArrayList<Long> forwardIds;

    private final ArrayList<Long> backwardIds;

    private final boolean circular;

    /**
     * Each JSON entry is [id, stop id, distance, optional dwell]; the dwell is multiplied by 10,
     * and -1 marks none. A segment runs to the next entry's distance, and the last segment runs to
     * the direction length.
     */
    private void loadDirection(String raw, DistanceModel stopCollection, byte direction, float length) {
        double segments = 0;
        int time = 0;
        LongSparseArray<StopTime> times = direction == 1 ? forwardTimes : backwardTimes;
        ArrayList<Long> ids = direction == 1 ? forwardIds : backwardIds;
        List<Number[]> stops = CityBusApplication.getGson().fromJson(raw, new TypeToken<List<Number[]>>() {
        }.getType());
        for (int i = 0, j = stops.size(); i < j; i++) {
            Number[] s = stops.get(i);
            long id = s[0].longValue();
            int stopId = s[1].intValue();
            double distance = s[2].doubleValue();
            int presetDwell = s.length > 3 ? s[3].intValue() * 10 : -1;
            // For the last entry, length 5000 and distance 4600 give a segment of 400.
            double segmentLength = (i < j - 1 ? stops.get(i + 1)[2].doubleValue() : length) - distance;
            float vehicleSpeed = stopCollection.get(stopId).getOrder();
            int dwellTime = presetDwell;
            times.put(id, new StopTime(id, i, stopId, distance, segmentLength, time, dwellTime, segments, (int) vehicleSpeed, direction));
            ids.add(id);
            // Without a preset dwell the time grows by segmentLength * 3.5999999046325684 / 20,
            // truncated into the int. From time 0, a 500 segment gives 89.
            time += presetDwell > 0 ? presetDwell : 3.5999999046325684 * segmentLength / 20.0;
            // segments sums only preset-dwell segment lengths and is stored as the speed of the
            // later stops.
            if (presetDwell > 0)
                segments += segmentLength;
        }
    }

    public boolean hasStop(long stopId) {
        return forwardTimes.indexOfKey(stopId) >= 0 || backwardTimes.indexOfKey(stopId) >= 0;
    }

    public byte directionBetween(long stopFrom, long stopTo) {
        // The same stop gives 0. Direction 1 is returned when the target lies further along
        // forward, or on a circular route when the target is the first forward stop. Backward is
        // checked the same way, and 0 means neither direction serves the pair.
        if (stopFrom == stopTo)
            return 0;
        StopTime from = forwardTimes.get(stopFrom);
        StopTime to = forwardTimes.get(stopTo);
        if (from != null && to != null)
            if (to.getDistance() > from.getDistance())
                return 1;
            else if (circular && stopTo == forwardIds.get(0))
                return 1;

        from = backwardTimes.get(stopFrom);
        to = backwardTimes.get(stopTo);
        if (from != null && to != null)
            if (to.getDistance() > from.getDistance())
                return 2;
            else if (circular && stopTo == backwardIds.get(0))
                return 2;

        return 0;
    }

    public double travelTime(long stopFrom, long stopTo, int direction, float length) {
        LongSparseArray<StopTime> times = direction == 1 ? forwardTimes : backwardTimes;
        // Both stops must be in that direction's table. Example: from 3000 to 500 with length 4000
        // gives -2500 + 4000 = 1500.
        double diff = times.get(stopTo).getDistance() - times.get(stopFrom).getDistance();
        return diff < 0 ? diff + length : diff;
    }

    public LongSparseArray<StopTime> getBackwardTimes() {
        return backwardTimes;
    }

    public LongSparseArray<StopTime> getForwardTimes() {
        return forwardTimes;
    }

    public ArrayList<Long> getIds(int stage) {
        // Stage 1 is forward; any other value gives backward.
        return stage == 1 ? forwardIds : backwardIds;
    }

    RouteTimetable(String forwardTimes, String backwardTimes, DistanceModel stopCollection, float lengthForward, float lengthBackward, boolean circular) {
        this.forwardTimes = new LongSparseArray<>();
        this.backwardTimes = new LongSparseArray<>();
        this.forwardIds = new ArrayList<>();
        this.backwardIds = new ArrayList<>();
        this.circular = circular;
        loadDirection(forwardTimes, stopCollection, (byte) 1, lengthForward);
        loadDirection(backwardTimes, stopCollection, (byte) 2, lengthBackward);
    }
}
