/*
 * Feeds a fixed 2x1 puzzle and a save through SAX handlers into SliModelBoard.init, then checks
 * the board's cells, hints and solved flags for a partial save, a short save and a solved save.
 * The partial save's attributes are also read back through the shared parser's saveParser.
 */
package com.valvodex.slitherlink.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvodex.generic.GenXmlParser;
import com.valvodex.slitherlink.format.SliFormatData;
import com.valvodex.slitherlink.format.SliFormatSave;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** A 2x1 puzzle whose loop runs around both cells (the middle link is off). */
public class SliModelBoardTest {
    /**
     * A 2x1 grid has 2 horizontal links on each of 2 lines plus 3 vertical links, which gives the
     * 7 solution values. Placement has height + 1 rows, here 2.
     */
    private static final String PUZZLE = "<spzcaf:puzzle xmlns:spzcaf=\"urn:s\"><header><properties>"
            + "<numeric name=\"width\" value=\"2\"/><numeric name=\"height\" value=\"1\"/></properties></header>"
            + "<solution>1 1 1 0 1 1 1</solution><source>3 3</source>"
            + "<placement><row>0 1 2 3 -1 4</row><row>5 -1 6 -1 -1 -1</row></placement></spzcaf:puzzle>";

    /**
     * Returning the handler lets a parse be written inline as an argument.
     */
    private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    private static SliModelBoard board(String save) throws Exception {
        SliModelBoard board = new SliModelBoard();
        board.init(parse(PUZZLE, new SliFormatData()), parse(save, new SliFormatSave()));
        return board;
    }

    @Test
    public void partialSave() throws Exception {
        // the right link is cleared, the middle one too
        String save = "<save timeTotal=\"42\" solved=\"false\" empty=\"false\"><solution>1 1 1 2 2 1 1</solution></save>";
        SliModelBoard board = board(save);
        assertEquals(1, board.getRowsCount());
        assertEquals(2, board.getColsCount());
        assertEquals(0x11, (int) board.getCellSolution(0));
        assertEquals(0x21, (int) board.getCellCurrent(1));
        assertEquals(3, board.getCellHint(1));
        assertEquals(-1, board.getCellHint(2)); // border column
        assertTrue(board.getIsCellSolved(1)); // cleared counts as no line
        assertFalse(board.getIsCellSolved(2));
        assertFalse(board.getIsSolved());
        assertTrue(board.getIsHintFilled(0));
        assertFalse(board.getIsHintSolved(0)); // cleared differs from none here
        assertFalse(board.getIsHintSolved(1));

        // saveParser returns the attributes as strings, not numbers.
        GenXmlParser.SaveData data = GenXmlParser.getSharedParser().saveParser(save);
        assertEquals("42", data.getTimeTotal());
        assertEquals("false", data.getSolved());
    }

    @Test
    public void shortSaveReadsMissingLinksAsNone() throws Exception {
        // Only three link values are given; the fourth is read as 0.
        SliModelBoard board = board("<save><solution>1 1 1</solution></save>");
        assertEquals(0x11, (int) board.getCellCurrent(0));
        assertEquals(0, (int) board.getCellCurrent(3));
        assertFalse(board.getIsHintFilled(0));
    }

    @Test
    public void solvedSaveShowsTheSolution() throws Exception {
        // solved="true" with an empty solution still marks the board and both hints solved.
        SliModelBoard board = board("<save timeTotal=\"9\" solved=\"true\" empty=\"false\"><solution/></save>");
        assertTrue(board.getIsSolved());
        assertTrue(board.getIsHintSolved(0));
        assertTrue(board.getIsHintSolved(1));
    }
}
