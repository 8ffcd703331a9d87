package com.pridalia.dps.mobile.sdk;

import com.google.zxing.common.BitArray;

/** One row of an image in black (true) and white, over zxing's bit array. */
public final class BitRow {
    private final BitArray bits;

    public BitRow(BitArray bits) {
        this.bits = bits;
    }

    public boolean get(int i) {
        return bits.get(i);
    }

    public int getSize() {
        return bits.getSize();
    }

    public int getNextSet(int from) {
        return bits.getNextSet(from);
    }
}
