package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Puzzle XML parser base: reads width and height from the header's
 * {@code <numeric name="width|height" value="N"/>} properties (see GenXmlParser for the format).
 */
public class GenFormatData extends DefaultHandler {
    private int width, height;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equalsIgnoreCase("numeric")) {
            String name = attributes.getValue("name");
            if ("width".equalsIgnoreCase(name)) {
                width = Integer.parseInt(attributes.getValue("value"));
            } else if ("height".equalsIgnoreCase(name)) {
                height = Integer.parseInt(attributes.getValue("value"));
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
