package com.valvodex.generic.model;

/** Row and column of a board cell. */
public class GenModelPosition {
    private final int row, col;

    public GenModelPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
