/*
 * Tracks which byte spans are cached, as ranges [start, end) stored in a TreeMap keyed by start.
 * put grows the range that contains the position or adds a new one. availableFrom gives the number
 * of cached bytes that follow a position without a gap, and invalidate forgets every range. Ranges
 * are never merged with later ones. After put(0,10), put(20,5) and put(10,10), the first range
 * becomes [0,20) but [20,25) stays separate, so availableFrom(0) is 20, not 25.
 */
package com.mathworks.storage.gds;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class CachedRanges {
    private final NavigableMap<Long,Range> fRanges = new TreeMap<Long,Range>();
    
    public void put(final long position, final int length) {
        final Range containingRange = find(position);
        // The end is exclusive: put(5, 3) covers 5, 6 and 7 and records an end of 8.
        final long upperBound = position + length;
        if (containingRange == null) {
            put(new Range(position, upperBound));
        }
        else if (upperBound > containingRange.end()){
            put(containingRange.withEnd(upperBound));
        }
    }
    
    public long availableFrom(final long position) {
        final Range containingRange = find(position);
        return containingRange == null
                ? 0
                : containingRange.end() - position;
    }
    
    public void invalidate() {
        fRanges.clear();
    }
    
    private Range find(final long position) {
        final Map.Entry<Long,Range> floorEntry = fRanges.floorEntry(position);
        // Takes the range with the greatest start at or before the position. A range whose end
        // equals the position still counts, so a put that begins right where a range ends extends
        // it.
        return floorEntry != null && floorEntry.getValue().end() >= position
                ? floorEntry.getValue()
                : null;
    }
    
    private void put(final Range range) {
        // A range with the same start replaces the earlier entry.
        fRanges.put(range.start(), range);
    }
    
    private static class Range implements Comparable<Range> {
        private final Long fStart;
        private final long fEnd;
        
        private Range(final long start, final long end) {
            fStart = start;
            fEnd = end;
        }

        @Override
        public int compareTo(final Range o) {
            // Orders only by start. The map is keyed by the Long start and does not call this
            // method.
            return fStart.compareTo(o.start());
        }
        
        private long start() {
            return fStart;
        }
        
        public long end() {
            return fEnd;
        }
        
        private Range withEnd(final long newEnd) {
            return new Range(fStart, newEnd);
        }

        @Override
        public String toString() {
            return "Range{" +
                "fStart=" + fStart +
                ", fEnd=" + fEnd +
                '}';
        }
    }
}
