package com.pridalia.dps.mobile.sdk;

public final class ScanBlock {
    public final int startX;
    public final int endX;
    public final int column;
    public final int row;
    public int mark;

    public ScanBlock(int startX, int endX, int column, int row) {
        this.startX = startX;
        mark = -1;
        this.endX = endX;
        this.column = column;
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public int getEndX() {
        return endX;
    }

    public int getMark() {
        return mark;
    }

    public int getStartX() {
        return startX;
    }

    public int getRow() {
        return row;
    }

    public int getWidth() {
        return endX - startX;
    }

    public boolean isMarkValid() {
        return matchesColumn(mark);
    }

    public void computeMark() {
        int step;
        int mark;
        if (Integer.parseInt("0") != 0) {
            step = 15;
            mark = 1;
        } else {
            mark = row / 30;
            step = 14;
        }
        ScanBlock block;
        if (step != 0) {
            mark *= 3;
            block = this;
        } else {
            block = null;
        }
        this.mark = mark + block.column / 3;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int step;
        if (Integer.parseInt("0") != 0) {
            step = 9;
        } else {
            sb = sb.append(mark);
            step = 6;
        }
        return (step != 0 ? sb.append("|") : sb).append(row).toString();
    }

    public boolean matchesColumn(int column) {
        return column != -1 && this.column == ((column % 3) * 3);
    }

    public void setMark(int mark) {
        this.mark = mark;
    }
}
