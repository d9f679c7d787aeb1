/*
 * Collects a slitherlink puzzle's solution, source and placement sections from SAX events by
 * handing each section to its own array or grid parser. A start tag named after a section opens
 * that parser, and its end tag closes it. Nested tags and text in between go to whichever parser
 * is currently open. startDocument must run first because it creates the parsers, and the getters
 * are read after parsing ends.
 */
package com.valvodex.slitherlink.format;

import com.valvodex.generic.format.GenFormatArray;
import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatGrid;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Slitherlink puzzle data XML format parser. */
public class SliFormatData extends GenFormatData {
    // slitherlink puzzle solution coded to numbers
    private GenFormatArray solution;
    // slitherlink puzzle starting hints
    private GenFormatArray source;
    // slitherlink puzzle cells link indexes to solution array
    private GenFormatGrid placement;

    public SliFormatData() {
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Fresh parsers per document keep a reused handler from mixing two files; before this
        // runs, the fields are null and any callback would throw NullPointerException.
        placement = new GenFormatGrid();
        solution = new GenFormatArray();
        source = new GenFormatArray();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Section names match case-insensitively, so "Solution" or "SOURCE" open the same parsers.
        if (qName.equalsIgnoreCase("solution")) {
            solution.startParse(attributes);
        } else if (qName.equalsIgnoreCase("source")) {
            source.startParse(attributes);
        } else if (qName.equalsIgnoreCase("placement")) {
            placement.startParse(attributes);
        } else if (solution.getIsParsing()) {
            solution.startElement(uri, localName, qName, attributes);
        } else if (source.getIsParsing()) {
            source.startElement(uri, localName, qName, attributes);
        } else if (placement.getIsParsing()) {
            placement.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equalsIgnoreCase("solution")) {
            solution.endParse();
        } else if (qName.equalsIgnoreCase("source")) {
            source.endParse();
        } else if (qName.equalsIgnoreCase("placement")) {
            placement.endParse();
        } else if (solution.getIsParsing()) {
            solution.endElement(uri, localName, qName);
        } else if (source.getIsParsing()) {
            source.endElement(uri, localName, qName);
        } else if (placement.getIsParsing()) {
            placement.endElement(uri, localName, qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text outside every section reaches only the superclass handler.
        if (solution.getIsParsing()) {
            solution.characters(ch, start, length);
        } else if (source.getIsParsing()) {
            source.characters(ch, start, length);
        } else if (placement.getIsParsing()) {
            placement.characters(ch, start, length);
        }
    }

    /**
     * Returns whatever the solution parser gathered, so it is meaningful only after the document
     * has been parsed.
     */
    public ArrayList<Integer> getSolution() {
        return solution.getCells();
    }

    public ArrayList<Integer> getSource() {
        return source.getCells();
    }

    public ArrayList<ArrayList<Integer>> getPlacement() {
        return placement.getRows();
    }
}
