/*
 * Extracts data for the first spzcaf:puzzle element during SAX parsing: variant and model from the
 * header's code element, the width, height, difficulty and dots numeric properties, and the text
 * property called name. Because searchPuzzle and searchHeader are never re-armed, later puzzles
 * and headers are ignored. Values are read through the getters after parsing. Unset size,
 * difficulty and name fields stay empty, while variant and model stay null when no code element is
 * seen.
 */
package com.valvodex.generic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PuzzleInfoParserHandler extends DefaultHandler implements GenXmlParser.PuzzleInfoData {

    private String puzzleVariant;
    private String puzzleModel;

    private boolean searchPuzzle = true, searchHeader = true;
    private boolean inPuzzle=false, inHeader=false, inProperties = false, inPuzzleName = false;
    private String puzzleWidth = "";
    private String puzzleHeight = "";
    private String puzzleDifficulty = "";
    private String puzzleName = "";
    private String puzzleDots = "";

    private String characters = "";

    /**
     * Dot puzzles report only the dots property; the others report width by height. For example,
     * width 15 and height 20 give 15x20, and a missing width gives x20.
     */
    @Override
    public String getPuzzleSize() {
        if(GenericApplication.isDotAPix()) {
            return String.format("%s", this.getPuzzleDots());
        } else {
            return String.format("%sx%s", this.puzzleWidth, this.puzzleHeight);
        }
    }
    @Override
    public String getPuzzleDifficulty() { return puzzleDifficulty; }
    @Override
    public String getPuzzleVariant() { return puzzleVariant; }
    @Override
    public String getPuzzleModel() { return puzzleModel; }
    @Override
    public String getPuzzleName() { return puzzleName; }
    @Override
    public String getPuzzleDots() { return puzzleDots; }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if(this.searchPuzzle) {

            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {

                this.searchPuzzle = false;
                this.inPuzzle = true;
            }
        } else if(inPuzzle) {

            if (this.searchHeader) {

                if (qName.equalsIgnoreCase("header")) {

                    this.searchHeader = false;
                    this.inHeader = true;
                }

            } else if (this.inHeader) {

                // The code element is checked for any element inside the header, whether or not
                // properties has opened.
                if (qName.equalsIgnoreCase("code")) {

                    this.puzzleVariant = attributes.getValue("variant");
                    this.puzzleModel   = attributes.getValue("model");
                }

                if (!this.inProperties) {

                    if (qName.equalsIgnoreCase("properties")) {

                        this.inProperties = true;
                    }
                } else {

                    // Each numeric and text element inside properties must carry a name attribute,
                    // because its value is compared without a null check; unknown names are
                    // ignored.
                    if (qName.equalsIgnoreCase("numeric")) {

                        String attrName  = attributes.getValue("name");
                        String attrValue = attributes.getValue("value");

                        if (attrName.equalsIgnoreCase("width"))
                            this.puzzleWidth = attrValue;
                        if (attrName.equalsIgnoreCase("height"))
                            this.puzzleHeight = attrValue;
                        if (attrName.equalsIgnoreCase("difficulty"))
                            this.puzzleDifficulty = attrValue;
                        if (attrName.equalsIgnoreCase("dots"))
                            this.puzzleDots = attrValue;

                    }
                    if (qName.equalsIgnoreCase("text")) {

                        String attrName  = attributes.getValue("name");

                        // Starts name capture; the text collected until this text element ends
                        // becomes the puzzle name.
                        if (attrName.equalsIgnoreCase("name"))
                            this.inPuzzleName = true;
                    }
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if(inPuzzle) {
            if (qName.equalsIgnoreCase("spzcaf:puzzle")) {

                this.inPuzzle = false;

            } else {

                if (this.inHeader) {
                    if (qName.equalsIgnoreCase("header")) {

                        this.inHeader = false;

                    } else {

                        if (this.inProperties) {

                            if (qName.equalsIgnoreCase("properties")) {

                                this.inProperties = false;
                            } else if (this.inPuzzleName && qName.equalsIgnoreCase("text")) {

                                this.inPuzzleName = false;
                                // The name is stored as received, including any whitespace or line
                                // breaks in the element text, and the buffer is then emptied.
                                this.puzzleName = characters;
                                characters = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /** Receive notification of character data inside an element. */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        final String line = new String(ch, start, length);

        // Unlike the id parser, every chunk is kept, since SAX may split one text node across
        // several calls.
        if(this.inPuzzleName) {
            characters += line;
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
