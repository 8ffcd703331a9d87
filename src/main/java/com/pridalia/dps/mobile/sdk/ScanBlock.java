/*
 * Holds one scanned codeword's horizontal span, value and bucket, plus a row number that starts at
 * -1 to mean unset. A row number is accepted only when its remainder modulo 3, times 3, equals the
 * bucket, so buckets 0, 3 and 6 pair with rows whose remainder is 0, 1 and 2.
 */
package com.pridalia.dps.mobile.sdk;

public final class ScanBlock {
    public final int startX;
    public final int endX;
    public final int bucket;
    public final int value;
    public int rowNumber;

    public ScanBlock(int startX, int endX, int bucket, int value) {
        this.startX = startX;
        rowNumber = -1;
        this.endX = endX;
        this.bucket = bucket;
        this.value = value;
    }

    public int getBucket() {
        return bucket;
    }

    public int getEndX() {
        return endX;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public int getStartX() {
        return startX;
    }

    public int getValue() {
        return value;
    }

    public int getWidth() {
        return endX - startX;
    }

    public boolean hasValidRowNumber() {
        return isValidRowNumber(rowNumber);
    }

    /**
     * Derives the row as (value / 30) * 3 + bucket / 3 with integer division; e.g. value 95 and
     * bucket 6 give 3 * 3 + 2 = 11.
     */
    public void setRowNumberAsRowIndicatorColumn() {
        int step;
        int rowNumber;
        if (Integer.parseInt("0") != 0) {
            step = 15;
            rowNumber = 1;
        } else {
            rowNumber = value / 30;
            step = 14;
        }
        ScanBlock block;
        if (step != 0) {
            rowNumber *= 3;
            block = this;
        } else {
            block = null;
        }
        this.rowNumber = rowNumber + block.bucket / 3;
    }

    /**
     * Formats as row|value, e.g. 11|95.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int step;
        if (Integer.parseInt("0") != 0) {
            step = 9;
        } else {
            sb = sb.append(rowNumber);
            step = 6;
        }
        return (step != 0 ? sb.append("|") : sb).append(value).toString();
    }

    /**
     * Row 11 passes with bucket 6, since 11 % 3 = 2 and 2 * 3 = 6; -1 always fails.
     */
    public boolean isValidRowNumber(int rowNumber) {
        return rowNumber != -1 && this.bucket == ((rowNumber % 3) * 3);
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }
}
