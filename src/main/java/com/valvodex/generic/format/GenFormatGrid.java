package com.valvodex.generic.format;

import java.util.ArrayList;

/** A section of rows of integers: each {@code <row>} element holds one row as GenFormatArray text. */
public class GenFormatGrid extends GenFormatArray {
    private final ArrayList<ArrayList<Integer>> rows = new ArrayList<>();

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        if (qName.equalsIgnoreCase("row")) {
            rows.add(new ArrayList<>(cells));
            cells.clear();
        }
    }

    public ArrayList<ArrayList<Integer>> getRows() {
        return rows;
    }
}
