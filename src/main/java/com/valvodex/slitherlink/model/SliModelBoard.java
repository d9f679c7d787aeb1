package com.valvodex.slitherlink.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBoard;
import com.valvodex.slitherlink.format.SliFormatData;
import com.valvodex.slitherlink.format.SliFormatSave;

import java.util.ArrayList;

/** Slitherlink game domain logic. */
public class SliModelBoard extends GenModelBoard<Integer> {
    //Slitherlink mark link as NO LINK
    public static final int SLI_LINK_NONE = 0;
    //Slitherlink mark link as LINK
    public static final int SLI_LINK_LINE = 1;
    //Slitherlink mark link as cleared
    public static final int SLI_LINK_CLEAR = 2;

    // hint number of each cell, -1 where there is no hint
    protected ArrayList<Integer> cellsHintsArray;
    int largestHint;

    public SliModelBoard() {
        cellsHintsArray = new ArrayList<Integer>();
    }

    // initialize data to game model
    @Override
    public void init(GenFormatData data, GenFormatSave save) {
        super.init(data, save);
        // initialize cells
        initCells(data, save);
    }

    // initialize cells
    private void initCells(GenFormatData data, GenFormatSave save) {
        SliFormatData sliData = (SliFormatData) data;
        SliFormatSave sliSave = (SliFormatSave) save;
        // With no data or save, every array stays empty.
        if (sliData == null || sliSave == null)
            return;

        int i = 0;
        //link grid is height + 1 rows by width + 1 columns, one extra row and column for the border links
        int linksCount = (sliData.getHeight() + 1) * (sliData.getWidth() + 1);
        // fill in the solution of every cell
        for (i = 0; i < linksCount; i++) {
            // field in rectangle
            int row = i / (sliData.getWidth() + 1);
            // With width 5 (6 link columns), i = 13 gives row 2, col 1.
            int col = i % (sliData.getWidth() + 1);
            setCellIndex(i, row, col);
            // cell settings Top, Left
            ArrayList<Integer> row_data = sliData.getPlacement().get(row);
            // each column has two entries, top link and left link
            int col_data0 = row_data.get(col * 2);
            int col_data1 = row_data.get(col * 2 + 1);
            // A negative placement index means no link there and stores 0.
            int top = (col_data0 < 0 ? 0 : sliData.getSolution().get(col_data0));
            int left = (col_data1 < 0 ? 0 : sliData.getSolution().get(col_data1));
            // Both links of a point are packed into one cell value.
            top = getValue(top, left);
            // solution always filled in
            cellsSolutionArray.add(top);
        }

        // initialize initial values in cells
        for (i = 0; i < cellsSolutionArray.size(); i++) {
            // No link is preset at the start.
            cellsInitialArray.add(0);
        }

        // A solved save shows the full solution.
        if (sliSave.isSolved()) {
            cellsCurrentArray.addAll(cellsSolutionArray);
        } else if (sliSave.getSolution().size() > 0) {
            for (i = 0; i < linksCount; i++) {
                // field in rectangle
                int row = i / (sliData.getWidth() + 1);
                int col = i % (sliData.getWidth() + 1);
                // cell settings Top, Left
                ArrayList<Integer> row_data = sliData.getPlacement().get(row);
                // each column has two entries, top link and left link
                int col_data0 = row_data.get(col * 2);
                int col_data1 = row_data.get(col * 2 + 1);
                // The saved list may be shorter than the solution; indexes outside it read as 0
                // (no link) instead of throwing.
                int top = (col_data0 < 0 || col_data0 >= sliSave.getSolution().size() ? 0 : sliSave.getSolution().get(col_data0));
                int left = (col_data1 < 0 || col_data1 >= sliSave.getSolution().size() ? 0 : sliSave.getSolution().get(col_data1));
                top = getValue(top, left);
                // current values restored from the saved game
                cellsCurrentArray.add(top);
            }
        } else {
            // Without saved progress the board starts from the initial values.
            cellsCurrentArray.addAll(cellsInitialArray);
        }

        // Stays -1 when there are no hints.
        largestHint = -1;
        for (i = 0; i < sliData.getSource().size(); i++) {
            int v = sliData.getSource().get(i);
            cellsHintsArray.add(v);
            largestHint = Math.max(largestHint, v);
            // border column at the end of each row has no hint
            if ((i + 1) % sliData.getWidth() == 0) {
                cellsHintsArray.add(nullValue());
            }
        }
        calculateSolvedCellsCount();
    }

    // overloaded value that is not set into this cell
    @Override
    public Integer nullValue() {
        return -1;
    }

    // overloaded value that is set into this cell
    @Override
    public Integer emptyValue() {
        return 0;
    }

    // array size without border
    @Override
    public int getRowsCount() {
        // The link grid has one extra border row; the max keeps an empty board at 0.
        return Math.max(super.getRowsCount() - 1, 0);
    }

    // array size without border
    @Override
    public int getColsCount() {
        return Math.max(super.getColsCount() - 1, 0);
    }

    // check if current links have correct value, only line versus no line matters
    @Override
    public boolean getIsCellSolved(int index) {
        // NONE and CLEAR both count as not a line.
        boolean result = getTopValue(getCellSolution(index)) == SLI_LINK_LINE
                ? getTopValue(getCellCurrent(index)) == SLI_LINK_LINE
                : getTopValue(getCellCurrent(index)) != SLI_LINK_LINE;
        if (!result) {
            return result;
        }
        result = getLeftValue(getCellSolution(index)) == SLI_LINK_LINE
                ? getLeftValue(getCellCurrent(index)) == SLI_LINK_LINE
                : getLeftValue(getCellCurrent(index)) != SLI_LINK_LINE;
        return result;
    }

    // check if both top and left links of the cell are marked
    @Override
    public boolean getIsCellFilled(int cellIndex) {
        // Only 0 is unmarked; CLEAR counts as filled.
        boolean result = getTopValue(getCellCurrent(cellIndex)) != 0;
        if (!result) {
            return result;
        }
        result = getLeftValue(getCellCurrent(cellIndex)) != 0;
        return result;
    }

    // get hint for cell
    public int getCellHint(int index) {
        if (index >= 0 && index < cellsHintsArray.size()) {
            return cellsHintsArray.get(index);
        }
        return nullValue();
    }

    // check if all links around hint are placed correctly
    public boolean getIsHintSolved(int hintIndex) {
        boolean result = false;

        if (hintIndex < 0 || hintIndex >= cellsSolutionArray.size()) {
            return result;
        }
        result = getTopValue(getCellCurrent(hintIndex)) == getTopValue(
                getCellSolution(hintIndex));
        if (!result) {
            return result;
        }
        result = getLeftValue(getCellCurrent(hintIndex)) == getLeftValue(
                getCellSolution(hintIndex));
        if (!result) {
            return result;
        }
        // The bottom edge is the top link of the cell below, and the right edge is the left link
        // of the cell to the right. Unlike getIsCellSolved, values must match exactly, so CLEAR
        // and NONE differ here.
        result = getTopValue(getCellCurrent(getCellIndexOffset(1, 0, hintIndex)))
                == getTopValue(getCellSolution(getCellIndexOffset(1, 0, hintIndex)));
        if (!result) {
            return result;
        }
        result = getLeftValue(
                getCellCurrent(getCellIndexOffset(0, 1, hintIndex)))
                == getLeftValue(
                getCellSolution(getCellIndexOffset(0, 1, hintIndex)));
        return result;
    }

    // check if all links around hint are placed somehow
    public boolean getIsHintFilled(int hintIndex) {
        boolean result = false;
        if (hintIndex < 0 || hintIndex >= cellsSolutionArray.size()) {
            return result;
        }
        result = getTopValue(getCellCurrent(hintIndex)) != 0;
        if (!result) {
            return result;
        }
        result = getLeftValue(getCellCurrent(hintIndex)) != 0;
        if (!result) {
            return result;
        }
        result = getTopValue(
                getCellCurrent(getCellIndexOffset(1, 0, hintIndex))) != 0;
        if (!result) {
            return result;
        }
        result = getLeftValue(
                getCellCurrent(getCellIndexOffset(0, 1, hintIndex))) != 0;
        return result;
    }

    // link value encoded to cell value (left)
    public int getLeftValue(int value) {
        // For 33 this gives 2.
        return (value >> 4) &  0xF;
    }

    // link value encoded to cell value (top)
    public int getTopValue(int value) {
        return value & 0xF;
    }

    // encoded link value from cell left and top link values
    public int getValue(int top, int left) {
        // Top goes in bits 0-3 and left in bits 4-7: top 1 and left 2 give 0x21 = 33. Each value
        // must stay within 0..15 or its bits spill into the other field or are cut by the mask.
        return ( top |  (left << 4)) & 0xFF;
    }
}
