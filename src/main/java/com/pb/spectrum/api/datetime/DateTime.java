/*
 * Wraps one epoch-millisecond count as an immutable, serializable date and time; ordering,
 * equality and hash come from that count alone, so two DateTimes from the same long are
 * interchangeable as keys.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;

/**
 * A date and time, held as epoch milliseconds.
 */
public class DateTime implements Serializable, Comparable<DateTime> {

    private final long timeInMilliSeconds;

    public DateTime(long timeInMilliSeconds) {
        this.timeInMilliSeconds = timeInMilliSeconds;
    }

    public long getTimeInMilliSeconds() {
        return timeInMilliSeconds;
    }

    @Override
    public int compareTo(DateTime other) {
        return Long.compare(timeInMilliSeconds, other.timeInMilliSeconds);
    }

    @Override
    public boolean equals(Object o) {
        // A Date holding the same count is not equal to this DateTime, since equality requires a
        // DateTime.
        return o instanceof DateTime && ((DateTime) o).timeInMilliSeconds == timeInMilliSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timeInMilliSeconds);
    }

    @Override
    public String toString() {
        return "DateTime{" + timeInMilliSeconds + "}";
    }
}
