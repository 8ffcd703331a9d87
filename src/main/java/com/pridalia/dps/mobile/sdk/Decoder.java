package com.pridalia.dps.mobile.sdk;

import java.util.Arrays;
import java.util.Map;

/** A reader of one-dimensional codes, one row at a time. */
public abstract class Decoder {

    public abstract DecodeResult decode(int rowNumber, BitRow row, Map hints)
            throws NotFoundException, FormatException, DecodeException;

    /**
     * Counts the widths of the runs of one colour from start on into counters, alternating colours,
     * until counters is full; the last run may end at the row's end.
     */
    public static void recordPattern(BitRow row, int start, int[] counters) throws NotFoundException {
        Arrays.fill(counters, 0);
        int end = row.getSize();
        if (start >= end) {
            throw NotFoundException.getInstance();
        }
        boolean black = row.get(start);
        int position = 0;
        int i = start;
        for (; i < end && position < counters.length; i++) {
            if (row.get(i) == black) {
                counters[position]++;
            } else {
                position++;
                if (position < counters.length) {
                    counters[position] = 1;
                }
                black = !black;
            }
        }
        if (position < counters.length - 1 || (position == counters.length - 1 && i < end)) {
            throw NotFoundException.getInstance();
        }
    }
}
