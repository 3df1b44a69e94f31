/*
 * Wraps one epoch-millisecond count as an immutable, serializable date; ordering, equality and
 * hash all come from that count alone, so Dates built from the same long are interchangeable as
 * map keys and sort keys.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;

/**
 * A date, held as epoch milliseconds.
 */
public class Date implements Serializable, Comparable<Date> {

    private final long timeInMilliSeconds;

    public Date(long timeInMilliSeconds) {
        this.timeInMilliSeconds = timeInMilliSeconds;
    }

    public long getTimeInMilliSeconds() {
        return timeInMilliSeconds;
    }

    @Override
    public int compareTo(Date other) {
        return Long.compare(timeInMilliSeconds, other.timeInMilliSeconds);
    }

    @Override
    public boolean equals(Object o) {
        // A DateTime with the same count is not equal, because the instanceof check requires a
        // Date.
        return o instanceof Date && ((Date) o).timeInMilliSeconds == timeInMilliSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timeInMilliSeconds);
    }

    @Override
    public String toString() {
        return "Date{" + timeInMilliSeconds + "}";
    }
}
