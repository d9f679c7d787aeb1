/*
 * Collects puzzle ids while SAX parses a volume document. Each spzcaf:puzzle element adds one id,
 * made by joining the family and variant attributes of its header's code element with the text of
 * its serialNumber element. The boolean flags form a state machine that moves from volume to
 * puzzle to header to code and serial number, and resets at each puzzle's end to look for the next
 * puzzle. The volume element's nextUpdateDate attribute is kept when present, and both results are
 * read through the getters after parsing.
 */
package com.valvodex.generic;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleIdsParserHandler extends DefaultHandler implements GenXmlParser.PuzzleIdsData {

    private String puzzleIdFamily, puzzleIdVariant, puzzleIdSerial;

    private boolean searchVolume = true;
    private boolean inCharPuzzleIdSerial = false;
    private boolean searchPuzzle = false, searchHeader = false, searchCode = false, searchSerialNumber = false;
    private boolean inPuzzle=false, inHeader=false;
    /**
     * Stays empty when the volume element has no nextUpdateDate attribute.
     */
    private String nextUpdateDate="";

    /**
     * Serial text buffer, filled by characters while inCharPuzzleIdSerial is set and emptied when
     * the next element ends.
     */
    private String characters = "";
    private final ArrayList<String> puzzleId = new ArrayList<>();

    /** Returns the puzzle ids collected from the document. */
    @Override
    public ArrayList<String> getVolumePuzzleId() {
        return this.puzzleId;
    }

    /** Returns the value of the 'nextUpdateDate' attribute from the 'volume' element. */
    @Override
    public String nextUpdateDate() { return nextUpdateDate; }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if(this.inPuzzle) {

            if(this.inHeader) {

                // Only the first code and first serialNumber in each header count, because each
                // search flag is cleared on its match and re-armed when the next header opens.
                if (this.searchCode && qName.equalsIgnoreCase("code")) {

                    this.puzzleIdFamily  = attributes.getValue("family");
                    this.puzzleIdVariant = attributes.getValue("variant");

                    this.searchCode = false;

                }
                if (this.searchSerialNumber && qName.equalsIgnoreCase("serialNumber")) {

                    this.inCharPuzzleIdSerial = true;
                    this.searchSerialNumber = false;
                }

            } else if (this.searchHeader && qName.equalsIgnoreCase("header")) {

                this.searchHeader = false;
                this.inHeader = true;
                this.searchCode = true;
                this.searchSerialNumber = true;
            }

        } else if (this.searchPuzzle) {

            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {

                this.searchPuzzle = false;
                this.searchHeader = true;
                this.inPuzzle = true;
            }
        } else if (this.searchVolume && qName.equalsIgnoreCase("volume")) {

            final String attrValue = attributes.getValue("nextUpdateDate");
            if(attrValue != null) {
                this.nextUpdateDate = attrValue;
            }
            this.searchVolume = false;
            this.searchPuzzle = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The serial is taken at the first element end after serialNumber opens, normally
        // serialNumber's own end tag.
        if(this.inCharPuzzleIdSerial) {

            this.puzzleIdSerial = characters;
            this.inCharPuzzleIdSerial = false;
            characters = "";
        }

        if(this.inPuzzle) {

            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {

                // Example: family AB, variant 7 and serial 0042 give AB70042; a missing attribute
                // is formatted as the text null.
                String currentPuzzleId = String.format("%s%s%s", this.puzzleIdFamily, this.puzzleIdVariant, this.puzzleIdSerial);
                this.puzzleId.add(currentPuzzleId);

                // searchPuzzle is tested before searchVolume in startElement, so no later volume
                // element is read while puzzles are being searched.
                this.searchVolume = true;
                this.searchPuzzle = true;
                this.inPuzzle = false;
                this.inHeader = false;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        if(this.inCharPuzzleIdSerial) {

            final String line = new String(ch, start, length);

            // Skip chunks containing line breaks or tabs.
            if(!line.contains("\n") && !line.contains("\r") && !line.contains("\t")) {
                characters += line;
            }
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
