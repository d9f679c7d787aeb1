package com.valvodex.slitherlink.format;

import com.valvodex.generic.format.GenFormatArray;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Slitherlink save XML format parser. The format:
 * <pre>
 * &lt;save timeTotal="125" solved="false" empty="false"&gt;
 *     &lt;solution&gt;0 1 2 0 1 ...&lt;/solution&gt;
 * &lt;/save&gt;
 * </pre>
 * timeTotal: seconds played; solved: "true" once the puzzle is solved; empty: "true" while no link
 * is marked. solution: one value per entry of the puzzle's solution, in the same order, separated by
 * white space or commas: 0 = unmarked, 1 = line, 2 = cleared (SliModelBoard.SLI_LINK_*). It may be
 * shorter than the puzzle's solution (missing entries read as 0) or empty.
 */
public class SliFormatSave extends GenFormatSave {
    private final GenFormatArray solution = new GenFormatArray();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equalsIgnoreCase("solution")) {
            solution.startParse(attributes);
        } else if (solution.getIsParsing()) {
            solution.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equalsIgnoreCase("solution")) {
            solution.endParse();
        } else if (solution.getIsParsing()) {
            solution.endElement(uri, localName, qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (solution.getIsParsing()) {
            solution.characters(ch, start, length);
        }
    }

    public ArrayList<Integer> getSolution() {
        return solution.getCells();
    }
}
