package com.valvodex.generic;

import com.google.common.io.ByteStreams;
import com.valvodex.generic.format.GenFormatSave;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsers of volume, puzzle and save XML. The volume format (bundled volumes and the content
 * server's volumes and bonus list alike):
 * <pre>
 * &lt;volume nextUpdateDate="2030-01-31T00:00:00Z"&gt;   (attribute optional, UTC)
 *   &lt;spzcaf:puzzle xmlns:spzcaf="http://valvodex.example/spzcaf" mask="0"&gt;   (mask optional, 0)
 *     &lt;header&gt;
 *       &lt;code family="SL" variant="C" model="1"/&gt;
 *       &lt;serialNumber&gt;102001&lt;/serialNumber&gt;            (on one line)
 *       &lt;properties&gt;
 *         &lt;numeric name="width" value="5"/&gt; &lt;numeric name="height" value="6"/&gt;
 *         &lt;numeric name="difficulty" value="1"/&gt; &lt;text name="name"&gt;Intro 1&lt;/text&gt;
 *       &lt;/properties&gt;
 *     &lt;/header&gt;
 *     &lt;solution&gt;1 0 1 ...&lt;/solution&gt;
 *     &lt;source&gt;-1 3 -1 ...&lt;/source&gt;
 *     &lt;placement&gt;&lt;row&gt;0 1 2 3 ...&lt;/row&gt; ...&lt;/placement&gt;
 *   &lt;/spzcaf:puzzle&gt; ...
 * &lt;/volume&gt;
 * </pre>
 * A puzzle's id is family + variant + serialNumber ("SL" "C" "102001" gives "SLC102001"); each
 * spzcaf:puzzle declares xmlns:spzcaf itself, since it is also kept as a document of its own.
 * Numbers in sections are separated by white space or commas. solution: one entry per link
 * (edge between two neighbouring grid dots), 1 = on the loop, 0 = not. source: width * height
 * clues row by row, -1 = no clue. placement: height + 1 rows of width + 1 grid dots; each dot gives
 * the solution index of its top link (from the dot rightwards: the top side of the cell whose
 * top-left corner it is), then of its left link (from the dot downwards), -1 where there is none.
 * mask: handed to Volume.setVolumeWithPuzzlesId as is. Saves: see SliFormatSave.
 * The bonus list (bonuspuzzles.aspx, puzzleIdsParser) is the same document; it needs only the
 * volume element and each puzzle's header.
 */
public class GenXmlParser {
    private static final GenXmlParser sharedParser = new GenXmlParser();

    public interface PuzzleIdsData {
        ArrayList<String> getVolumePuzzleId();

        String nextUpdateDate();
    }

    public interface PuzzleInfoData {
        String getPuzzleSize();

        String getPuzzleDifficulty();

        String getPuzzleVariant();

        String getPuzzleModel();

        String getPuzzleName();

        String getPuzzleDots();
    }

    public interface SaveData {
        String getTimeTotal();

        String getSolved();

        String getEmpty();
    }

    public static class VolumeData {
        private final ArrayList<String> puzzleIds;
        private final ArrayList<Integer> puzzleMasks;
        private final String nextUpdateDate;

        VolumeData(ArrayList<String> puzzleIds, ArrayList<Integer> puzzleMasks, String nextUpdateDate) {
            this.puzzleIds = puzzleIds;
            this.puzzleMasks = puzzleMasks;
            this.nextUpdateDate = nextUpdateDate;
        }

        public ArrayList<String> getPuzzleIds() {
            return puzzleIds;
        }

        public ArrayList<Integer> getPuzzleMasks() {
            return puzzleMasks;
        }

        public String getNextUpdateDate() {
            return nextUpdateDate;
        }
    }

    public static GenXmlParser getSharedParser() {
        return sharedParser;
    }

    /** File that holds the puzzle's own XML, written by volumeParser. */
    public static File getPuzzleFile(String puzzleId) {
        return new File(GenericApplication.getAppContext().getFilesDir(), "puzzles/" + puzzleId + ".xml");
    }

    private static void parse(InputSource input, DefaultHandler handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
    }

    public PuzzleIdsData puzzleIdsParser(InputStream input) throws Exception {
        PuzzleIdsParserHandler handler = new PuzzleIdsParserHandler();
        parse(new InputSource(input), handler);
        return handler;
    }

    /** Reads the ids, masks and next update date, and writes each puzzle to getPuzzleFile. */
    public VolumeData volumeParser(InputStream input) throws Exception {
        byte[] xml = ByteStreams.toByteArray(input);
        PuzzleIdsData ids = puzzleIdsParser(new ByteArrayInputStream(xml));
        NodeList puzzles = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getElementsByTagName("spzcaf:puzzle");
        ArrayList<Integer> masks = new ArrayList<>();
        for (int i = 0; i < puzzles.getLength(); i++) {
            Element puzzle = (Element) puzzles.item(i);
            masks.add(puzzle.hasAttribute("mask") ? Integer.parseInt(puzzle.getAttribute("mask")) : 0);
            File file = getPuzzleFile(ids.getVolumePuzzleId().get(i));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(puzzle), new StreamResult(out));
            }
        }
        return new VolumeData(ids.getVolumePuzzleId(), masks, ids.nextUpdateDate());
    }

    public PuzzleInfoData puzzleInfoParser(String puzzleXml) throws Exception {
        PuzzleInfoParserHandler handler = new PuzzleInfoParserHandler();
        parse(new InputSource(new StringReader(puzzleXml)), handler);
        return handler;
    }

    /** Reads timeTotal, solved and empty of a save (format in SliFormatSave). */
    public SaveData saveParser(String xml) throws Exception {
        GenFormatSave save = new GenFormatSave();
        parse(new InputSource(new StringReader(xml)), save);
        return save;
    }
}
