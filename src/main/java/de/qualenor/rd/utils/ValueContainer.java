package de.qualenor.rd.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class can be used to collect double input values. These value series can be used for original and
 * processed (e.g. filtered) values.
 */
public class ValueContainer {
    /** The value lists per channel. */
    private Map<String, List<Double>> map = new TreeMap<String, List<Double>>();

    /**
     * Adds a new value to the channel.
     * @param channel Name of the channel.
     * @param value Value to be added.
     */
    public void add(String channel, Double value) {
        // TreeMap keeps channels sorted by name for get() and getMap, and it rejects a null
        // channel name with NullPointerException.
        if (!map.containsKey(channel)) {
            map.put(channel, new ArrayList<Double>());
        }
        // Values are kept in insertion order, and null values are accepted.
        map.get(channel).add(value);
    }

    /** Clears the whole container and deletes all saved arrays. */
    public void clear() { map.clear(); }
    /** Clears the value arrays of a certain channel. */
    public List<Double> clear(String channel) { return map.remove(channel); }

    /**
     * Sets a full array of values to a channel.
     * @param channel Name of the channel.
     * @param value Value array.
     */
    public void set(String channel, List<Double> value) { map.put(channel, value); }
    /** Returns a full array. */
    public List<Double> get(String channel) { return map.get(channel); }
    /** Returns all arrays. */
    public Collection<List<Double>> get() { return map.values(); }

    public Map<String, List<Double>> getMap() {
        // Returns the live map, so changes made by the caller change this container.
        return map;
    }
}
