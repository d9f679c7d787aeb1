package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

/**
 * Board of cells in rows and columns, indexed row by row. Subclasses fill the solution, initial
 * and current values in init and place each cell with setCellIndex.
 */
public abstract class GenModelBoard<T> {
    protected ArrayList<T> cellsSolutionArray = new ArrayList<>();
    protected ArrayList<T> cellsInitialArray = new ArrayList<>();
    protected ArrayList<T> cellsCurrentArray = new ArrayList<>();
    private final ArrayList<GenModelPosition> cellsPositionArray = new ArrayList<>();
    private int rowsCount, colsCount, solvedCellsCount;

    public void init(GenFormatData data, GenFormatSave save) {
        cellsSolutionArray.clear();
        cellsInitialArray.clear();
        cellsCurrentArray.clear();
        cellsPositionArray.clear();
        rowsCount = colsCount = solvedCellsCount = 0;
    }

    public abstract T nullValue();

    public abstract T emptyValue();

    // places cell index (given in order from 0) at row and col; the board grows to hold it
    protected void setCellIndex(int index, int row, int col) {
        cellsPositionArray.add(index, new GenModelPosition(row, col));
        rowsCount = Math.max(rowsCount, row + 1);
        colsCount = Math.max(colsCount, col + 1);
    }

    protected void calculateSolvedCellsCount() {
        solvedCellsCount = 0;
        for (int i = 0; i < getCellsCount(); i++) {
            if (getIsCellSolved(i)) {
                solvedCellsCount++;
            }
        }
    }

    public boolean getIsSolved() {
        return solvedCellsCount == getCellsCount();
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public int getColsCount() {
        return colsCount;
    }

    public int getCellsCount() {
        return cellsSolutionArray.size();
    }

    public int getCellIndex(int row, int col) {
        return row * colsCount + col;
    }

    // index of the cell rowOffset rows down and colOffset columns right of index
    protected int getCellIndexOffset(int rowOffset, int colOffset, int index) {
        return index + rowOffset * colsCount + colOffset;
    }

    public GenModelPosition getCellPosition(int index) {
        return cellsPositionArray.get(index);
    }

    public T getCellSolution(int index) {
        return cellsSolutionArray.get(index);
    }

    public T getCellCurrent(int index) {
        return cellsCurrentArray.get(index);
    }

    public boolean getIsCellSolved(int index) {
        return getCellCurrent(index).equals(getCellSolution(index));
    }

    public boolean getIsCellFilled(int index) {
        return !getCellCurrent(index).equals(emptyValue());
    }
}
