/*
 * Collects the timeTotal, solved and empty attributes of the save element while a SAX parser walks
 * a save document, and returns them as raw strings through GenXmlParser.SaveData; isSolved turns
 * the solved text into a boolean.
 */
package com.valvodex.generic.format;

import com.valvodex.generic.GenXmlParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Save XML parser base: reads the root {@code <save timeTotal="..." solved="true|false"
 * empty="true|false">} attributes (the family's subclass documents the whole format).
 */
public class GenFormatSave extends DefaultHandler implements GenXmlParser.SaveData {
    private String timeTotal, solved, empty;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // The name matches in any case; a later save element overwrites earlier values, and a
        // missing attribute leaves null.
        if (qName.equalsIgnoreCase("save")) {
            timeTotal = attributes.getValue("timeTotal");
            solved = attributes.getValue("solved");
            empty = attributes.getValue("empty");
        }
    }

    @Override
    public String getTimeTotal() {
        return timeTotal;
    }

    @Override
    public String getSolved() {
        return solved;
    }

    @Override
    public String getEmpty() {
        return empty;
    }

    public boolean isSolved() {
        // parseBoolean gives true only for "true" in any case, so a null solved reads as false.
        return Boolean.parseBoolean(solved);
    }
}
