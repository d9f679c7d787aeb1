package com.valvodex.generic.format;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * One section of integers: the section's text, numbers separated by white space or commas
 * (child element tags also separate numbers).
 */
public class GenFormatArray {
    protected final ArrayList<Integer> cells = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private boolean isParsing;

    public void startParse(Attributes attributes) {
        isParsing = true;
    }

    public void endParse() {
        flush();
        isParsing = false;
    }

    public boolean getIsParsing() {
        return isParsing;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        flush();
    }

    public void endElement(String uri, String localName, String qName) {
        flush();
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    // moves the numbers of the text read so far into cells
    private void flush() {
        for (String number : text.toString().split("[\\s,]+")) {
            if (!number.isEmpty()) {
                cells.add(Integer.parseInt(number));
            }
        }
        text.setLength(0);
    }

    public ArrayList<Integer> getCells() {
        return cells;
    }
}
