/*
 * Holds a time of day as milliseconds since midnight, immutable and serializable, and is compared,
 * hashed and tested for equality on that count alone.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;

/**
 * A time of day, held as milliseconds since midnight.
 */
public class Time implements Serializable, Comparable<Time> {

    private final long millisOfDay;

    /**
     * The value is not range-checked, so negative counts, or counts of a day or more, are kept as
     * given.
     */
    public Time(long millisOfDay) {
        this.millisOfDay = millisOfDay;
    }

    public long getMillisOfDay() {
        return millisOfDay;
    }

    @Override
    public int compareTo(Time other) {
        return Long.compare(millisOfDay, other.millisOfDay);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).millisOfDay == millisOfDay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millisOfDay);
    }

    @Override
    public String toString() {
        return "Time{" + millisOfDay + "}";
    }
}
