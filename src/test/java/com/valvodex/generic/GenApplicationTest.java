/*
 * Checks the GenericApplication side of the Slitherlink app under Robolectric with native
 * graphics: rebuilding the bundled volumes against stored state, ordering bundled volumes, puzzle
 * progress and thumbnails computed from puzzle and save XML, the rating-prompt gate, and creating
 * objects through the concreteClasses registry. Several tests go through buildVolumes, which
 * always registers the app as progress calculator before building, and read the shared manager's
 * family afterwards. Saves are written by save() in the SliFormatSave layout, and the puzzle's
 * solution is read back with SliFormatData so expected values come from the puzzle itself.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.valvodex.slitherlink.format.SliFormatData;

import java.io.StringReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;

/** SlitherlinkApplication's bundled volumes, progress, thumbnails, rating rules and concrete classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenApplicationTest {
    /**
     * Volume ids are this prefix plus a number, e.g. VOL + 1 gives
     * "com.valvodex.slitherlink.vol.1".
     */
    private static final String VOL = "com.valvodex.slitherlink.vol.";
    private final GenericApplication app = (GenericApplication) RuntimeEnvironment.getApplication();

    /**
     * Sets the app as progress calculator before builtinVolumes runs, then returns the family of
     * whatever shared manager exists; after GenVolumesManager.shared is cleared this builds it
     * anew from stored state.
     */
    private GenVolumesManager.Family buildVolumes() throws Exception {
        GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(app);
        app.builtinVolumes();
        return GenVolumesManager.getSharedManager().getFamily();
    }

    @Test
    public void aStoredVolumeIsKeptAndAnIncompleteOneRebuilt() throws Exception {
        GenVolumesManager.Family family = buildVolumes();
        // Changes two volumes in different ways: volume 1 only gets a new name, volume 2 loses its
        // puzzle list.
        family.getVolumeWithId(VOL + 1).setName("Kept");
        family.getVolumeWithId(VOL + 2).setPuzzles(null);
        // Runs the tasks queued on the main looper before the shared manager is dropped on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        GenVolumesManager.shared = null; // read again from the stored state

        family = buildVolumes();
        // Five bundled volumes come back; the renamed one keeps its stored name, while the one
        // left without puzzles is rebuilt with its bundled name and its 4 puzzles.
        assertEquals(5, family.getVolumes().size());
        assertEquals("Kept", family.getVolumeWithId(VOL + 1).getName());
        assertEquals("Volume 2\nSlitherlink", family.getVolumeWithId(VOL + 2).getName());
        assertEquals(4, family.getVolumeWithId(VOL + 2).getPuzzlesCount());
    }

    /**
     * Makes one volume per argument with id "v." plus that argument, lets orderBuiltinVolumes
     * assign orders, and returns the orders in the same sequence as the arguments.
     */
    private List<Integer> order(String... ids) {
        List<GenVolumesManager.Volume> volumes = new ArrayList<>();
        for (String id : ids) {
            volumes.add(GenVolumesManager.getSharedManager().newVolume("v." + id));
        }
        app.orderBuiltinVolumes(volumes);
        List<Integer> orders = new ArrayList<>();
        volumes.forEach(volume -> orders.add(volume.getOrder()));
        return orders;
    }

    @Test
    public void orderBuiltinVolumesKeepsOnlyStrictlyDescendingOrders() {
        // Ids 5, 3, 1 fall strictly and keep their numbers; 1, 3, 2 do not, so orders become -1,
        // -2, -3 by position; the equal pair 2, 2 also fails the strict test; a single volume
        // keeps its number.
        assertEquals(Arrays.asList(5, 3, 1), order("5", "3", "1"));
        assertEquals(Arrays.asList(-1, -2, -3), order("1", "3", "2"));
        assertEquals(Arrays.asList(-1, -2), order("2", "2"));
        assertEquals(Arrays.asList(7), order("7"));
    }

    /**
     * Each value is followed by a space, so save(false, [1, 0]) gives a solution element reading
     * "1 0 " with timeTotal 9 and empty false.
     */
    private static String save(boolean solved, List<Integer> solution) {
        StringBuilder cells = new StringBuilder();
        solution.forEach(value -> cells.append(value).append(' '));
        return "<save timeTotal=\"9\" solved=\"" + solved + "\" empty=\"false\"><solution>" + cells + "</solution></save>";
    }

    /** Pixels dark in a but not in b. */
    private static int darkOnlyIn(Bitmap a, Bitmap b) {
        // Compares by the red channel alone, dark meaning below 128; b is read at a's coordinates,
        // so it has to be at least as large as a.
        int count = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                count += Color.red(a.getPixel(x, y)) < 128 && Color.red(b.getPixel(x, y)) >= 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void progressAndThumbnailsOfABundledPuzzleWithASave() throws Exception {
        String data = buildVolumes().getVolumeWithId(VOL + 1).getPuzzleAtIndex(2).getPuzzleData(); // 7x6
        SliFormatData puzzle = new SliFormatData();
        // The puzzle XML is parsed with SliFormatData as SAX handler to get the solution list that
        // the saves below are made from.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(data)), puzzle);
        List<Integer> solution = puzzle.getSolution();
        // firstHalf holds the first size / 2 entries; expected is the links (value 1) among them
        // over all links, e.g. 9 of 20 links gives 0.45.
        List<Integer> firstHalf = solution.subList(0, solution.size() / 2);
        long loopLinks = solution.stream().filter(v -> v == 1).count();
        float expected = (float) firstHalf.stream().filter(v -> v == 1).count() / loopLinks;

        // A partial unsolved save yields that ratio, a solved full save exactly 1, and text that
        // is not XML 0.
        assertEquals(expected, app.calculatePuzzleProgress(data, save(false, firstHalf)), 1e-6);
        String solved = save(true, solution);
        assertEquals(1, app.calculatePuzzleProgress(data, solved), 0);
        assertEquals(0, app.calculatePuzzleProgress(data, "no save"), 0);

        // Index 0 of the result is the small thumbnail, index 1 the large one; "<save/>" has no
        // solution, so its board draws no links and serves as the baseline for darkOnlyIn.
        Bitmap[] done = app.generatePuzzleThumbnails(data, solved);
        Bitmap[] empty = app.generatePuzzleThumbnails(data, "<save/>");
        // Density 1: the small side is 44 px wide, the large one 100; 6 rows of 7 keep the ratio.
        assertEquals(Arrays.asList(44, 38, 100, 88), Arrays.asList(done[0].getWidth(), done[0].getHeight(),
                done[1].getWidth(), done[1].getHeight()));
        // The solved board draws its loop: about a cell's length (12 px) of line per link.
        assertTrue(darkOnlyIn(done[1], empty[1]) > 10 * loopLinks);
        // A save that cannot be parsed yields no small thumbnail.
        assertNull(app.generatePuzzleThumbnails(data, "no save")[0]);
    }

    @Test
    public void theRatingPromptNeedsPermissionForegroundAndNinetyDaysAfterAPrompt() {
        // The app's own preferences, where the time of the last prompt is kept under
        // cpAppiraterLastPromptDate.
        SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), 0);
        // Without permission the check fails; a granted permission lets exactly one check pass and
        // is used up by it.
        assertFalse(app.appiraterShouldDisplayAlert(null));
        GenericApplication.setCanPromptForRating(true);
        assertTrue(app.appiraterShouldDisplayAlert(null)); // the first prompt needs no wait
        assertFalse(app.appiraterShouldDisplayAlert(null)); // one check per permission

        // Declining counts as a prompt, so a fresh permission is refused until the stored date is
        // moved 91 days back (86400000 ms per day), past the ninety-day wait.
        app.appiraterDidDeclineToRate(null);
        GenericApplication.setCanPromptForRating(true);
        assertFalse(app.appiraterShouldDisplayAlert(null));
        preferences.edit().putLong("cpAppiraterLastPromptDate", System.currentTimeMillis() - 91 * 86400000L).commit();
        GenericApplication.setCanPromptForRating(true);
        assertTrue(app.appiraterShouldDisplayAlert(null));

        // Going to the background drops the permission, and none is given there.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process lifecycle is cast to LifecycleRegistry so the test can drive resume and
        // pause itself.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        GenericApplication.setCanPromptForRating(true);
        // Pausing after a grant withdraws it; a grant made while paused is not kept either; after
        // resuming a new grant works again.
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        assertFalse(app.appiraterShouldDisplayAlert(null));
        GenericApplication.setCanPromptForRating(true);
        assertFalse(app.appiraterShouldDisplayAlert(null));
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        GenericApplication.setCanPromptForRating(true);
        assertTrue(app.appiraterShouldDisplayAlert(null));
    }

    @Test
    public void createConcreteObjectUsesTheRegisteredClassAndExactArgumentTypes() {
        // Only a constructor whose parameter types equal the arguments' classes is used: String
        // finds StringBuilder(String), Integer 16 does not match the int parameter, and a null
        // argument gives null.
        assertEquals("abc", GenericApplication.createConcreteObject(StringBuilder.class, new Object[]{"abc"}).toString());
        assertNull(GenericApplication.createConcreteObject(StringBuilder.class, new Object[]{16})); // Integer, not int
        assertNull(GenericApplication.createConcreteObject(StringBuilder.class, new Object[]{null}));
        // An abstract class with nothing registered gives null; registering ArrayList under
        // AbstractList's name makes the call create an ArrayList.
        assertNull(GenericApplication.createConcreteObject(AbstractList.class, null));
        GenericApplication.concreteClasses.put(AbstractList.class.getName(), ArrayList.class);
        try {
            assertTrue(GenericApplication.createConcreteObject(AbstractList.class, null) instanceof ArrayList);
        } finally {
            // The entry is removed in finally so the shared static registry is left as it was even
            // when the assertion fails.
            GenericApplication.concreteClasses.remove(AbstractList.class.getName());
        }
    }
}
