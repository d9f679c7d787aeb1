/*
 * Checks the XML parser on the bundled volume-1 asset and on a two-puzzle volume built in memory.
 * volumeParser returns puzzle ids, masks and the next update date, and leaves each puzzle where
 * getPuzzleFile finds it by id. The tests read that file back for puzzleInfoParser and for a SAX
 * parse into the puzzle data.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;

import com.valvodex.slitherlink.format.SliFormatData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenXmlParserTest {
    /**
     * The arguments are extra root attributes, family, variant and serial number. The puzzle id
     * joins the last three, so "A", "B", "1" gives "AB1".
     */
    private static final String PUZZLE = "<spzcaf:puzzle xmlns:spzcaf=\"urn:s\"%s><header><code family=\"%s\" variant=\"%s\" model=\"1\"/>"
            + "<serialNumber>%s</serialNumber><properties><numeric name=\"width\" value=\"2\"/></properties></header></spzcaf:puzzle>";

    @Test
    public void bundledVolumeGivesIdsMasksAndPuzzleXml() throws Exception {
        GenXmlParser.VolumeData data = GenXmlParser.getSharedParser().volumeParser(
                RuntimeEnvironment.getApplication().getAssets().open("volumes/Slitherlink_Vol1.xml"));
        assertEquals(Arrays.asList("SLC100101", "SLC100102", "SLC100103", "SLC100104"), data.getPuzzleIds());
        assertEquals(Arrays.asList(0, 0, 0, 0), data.getPuzzleMasks());
        // The bundled file has no next update date, which reads as "".
        assertEquals("", data.getNextUpdateDate());

        File file = GenXmlParser.getPuzzleFile("SLC100103");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        GenXmlParser.PuzzleInfoData info = GenXmlParser.getSharedParser().puzzleInfoParser(xml);
        assertEquals("7x6", info.getPuzzleSize());
        assertEquals("Volume 1 - 3", info.getPuzzleName());
        assertEquals("2", info.getPuzzleDifficulty());
        SliFormatData puzzle = new SliFormatData();
        SAXParserFactory.newInstance().newSAXParser().parse(file, puzzle);
        assertEquals(7, puzzle.getWidth());
        assertEquals(6, puzzle.getHeight());
        // For a 7x6 grid there are 7 horizontal links on each of 7 lines (49) and 8 vertical links
        // in each of 6 rows (48). Source has one entry per cell (42), and placement has height + 1
        // rows (7).
        assertEquals(7 * 7 + 8 * 6, puzzle.getSolution().size());
        assertEquals(42, puzzle.getSource().size());
        assertEquals(7, puzzle.getPlacement().size());
    }

    @Test
    public void bonusListGivesOneIdPerPuzzle() throws Exception {
        // Only the second puzzle carries mask="4".
        String xml = "<volume nextUpdateDate=\"2030-01-02T03:04:05Z\">" + String.format(PUZZLE, "", "A", "B", "1")
                + String.format(PUZZLE, " mask=\"4\"", "C", "D", "2") + "</volume>";
        GenXmlParser.PuzzleIdsData ids = GenXmlParser.getSharedParser().puzzleIdsParser(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList("AB1", "CD2"), ids.getVolumePuzzleId());
        assertEquals("2030-01-02T03:04:05Z", ids.nextUpdateDate());

        GenXmlParser.VolumeData data = GenXmlParser.getSharedParser().volumeParser(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The first puzzle's missing mask is read as 0.
        assertEquals(Arrays.asList(0, 4), data.getPuzzleMasks());
        String second = new String(Files.readAllBytes(GenXmlParser.getPuzzleFile("CD2").toPath()), StandardCharsets.UTF_8);
        // The file stored for CD2 keeps its variant, D.
        assertEquals("D", GenXmlParser.getSharedParser().puzzleInfoParser(second).getPuzzleVariant());
    }
}
