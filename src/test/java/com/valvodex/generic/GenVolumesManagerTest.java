/*
 * Tests the volumes manager on the bundled volumes: progress derived from puzzle saves, device
 * masks, the free and missing states, and what survives when the shared manager is rebuilt. Setup
 * registers the application as progress calculator before loading the bundled volumes, and the
 * restart test repeats both steps after dropping the shared manager. save wraps a solution string
 * in the save XML the parsers read.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvodex.slitherlink.format.SliFormatData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class GenVolumesManagerTest {
    /**
     * These are the bundled volume 1 and a stored volume, 1020, whose order is -1.
     */
    private static final String VOL1 = "com.valvodex.slitherlink.vol.1", VOL1020 = "com.valvodex.slitherlink.vol.1020";
    private GenericApplication app;

    @Before
    public void buildVolumes() throws Exception {
        app = (GenericApplication) RuntimeEnvironment.getApplication();
        // As GenericApplication does when the first activity is created, then in appInitialize.
        GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(app);
        app.builtinVolumes();
    }

    private static String save(String solution) {
        // Only the solution varies; the time, solved and empty attributes are fixed.
        return "<save timeTotal=\"10\" solved=\"false\" empty=\"false\"><solution>" + solution + "</solution></save>";
    }

    @Test
    public void progressComesFromTheSaves() throws Exception {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL1);
        assertEquals(4, volume.getPuzzlesCount());
        assertEquals(0, volume.getProgress(), 0);

        GenVolumesManager.Puzzle solved = volume.getPuzzleAtIndex(0);
        SliFormatData data = new SliFormatData();
        // The puzzle's own solution is parsed and joined with spaces, so saving it makes puzzle 0
        // count as solved.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(solved.getPuzzleData())), data);
        StringBuilder solution = new StringBuilder();
        for (int value : data.getSolution()) {
            solution.append(value).append(' ');
        }
        solved.setSaveData(save(solution.toString()));
        // An empty solution gives puzzle 1 no progress. Volume progress is then (1 + 0 + 0 + 0) /
        // 4 = 0.25.
        volume.getPuzzleAtIndex(1).setSaveData(save(""));
        volume.calculateProgress();
        assertEquals(1, solved.getProgress(), 1e-6);
        assertEquals(0.25, volume.getProgress(), 1e-6);

        // clear removes the save, so the volume's progress falls back to 0.
        solved.clear();
        assertNull(solved.getSaveData());
        volume.calculateProgress();
        assertEquals(0, volume.getProgress(), 0);
    }

    @Test
    public void masksDecideThePuzzlesOfThisDevice() {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().newVolume("com.valvodex.slitherlink.vol.7");
        // B is tablet-only. On the default screen, only A and C are available (2); at sw600dp all
        // 3 are. Once the volume is tablet-only, sw360dp gives 0.
        volume.setVolumeWithPuzzlesId(new ArrayList<>(Arrays.asList("A", "B", "C")),
                new ArrayList<>(Arrays.asList(0, GenVolumesManager.kMaskTabletOnly, 0)));
        assertEquals(7, volume.getOrder());
        assertEquals(2, volume.getAvailablePuzzlesCount());
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(3, volume.getAvailablePuzzlesCount());
        volume.setTabletOnly(true);
        assertEquals(3, volume.getAvailablePuzzlesCount());
        RuntimeEnvironment.setQualifiers("sw360dp");
        assertEquals(0, volume.getAvailablePuzzlesCount());

        // Free while it has no price; a paid one is missing only once purchased.
        assertTrue(volume.getIsFree());
        // With a price set and no puzzles, the volume is neither free nor missing. After purchase,
        // it is missing.
        volume.setPrice("$0.99");
        volume.setPuzzles(null);
        assertFalse(volume.getIsFree() || volume.getIsMissing());
        volume.setIsPurchased(true);
        assertTrue(volume.getIsMissing());
    }

    @Test
    public void stateSurvivesARestartAndStoredVolumesAreKept() throws Exception {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        assertEquals(-1, manager.getFamily().getVolumeWithId(VOL1020).getOrder());
        manager.getFamily().getVolumeWithId(VOL1020).setName("Kept");
        GenVolumesManager.Volume volume = manager.getFamily().getVolumeWithId(VOL1);
        volume.setWish(true);
        volume.getPuzzleAtIndex(2).setSaveData(save("1"));
        manager.setCurrentVolumeId(VOL1);
        manager.setCurrentPuzzleId(volume.getPuzzleAtIndex(2).getPuzzleId());
        // Lets work the setters posted to the main looper finish before the manager is dropped.
        shadowOf(Looper.getMainLooper()).idle();

        // These are the same steps as setup, on a new shared manager.
        GenVolumesManager.shared = null;
        manager = GenVolumesManager.getSharedManager();
        manager.setPuzzleProgressCalculator(app);
        app.builtinVolumes();
        assertEquals("Kept", manager.getFamily().getVolumeWithId(VOL1020).getName());
        // The count and the kept name show that the stored vol.1020 survived the reload of the
        // bundled volumes rather than being replaced.
        assertEquals(5, manager.getFamily().getVolumesCount());
        volume = manager.getCurrentVolume();
        assertEquals(VOL1, volume.getVolumeId());
        // The wish, the save and the current volume and puzzle all come back after the rebuild.
        assertTrue(volume.getIsWish() && volume.getIsPurchased() && volume.getIsFree() && volume.hasSmallThumbnail());
        assertEquals(save("1"), manager.getCurrentPuzzle().getSaveData());
        assertEquals(volume.getPuzzleAtIndex(2), manager.getCurrentPuzzle());
    }
}
