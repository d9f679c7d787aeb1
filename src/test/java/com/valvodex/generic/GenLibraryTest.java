/*
 * Runs the app from its splash screen through the library, a volume's puzzles, the puzzle screen
 * and the volume actions. Before each test the app is pointed at the content server started by
 * ContentServerRule, the splash is built and the main looper advanced until it starts
 * GenMainActivity, which is then built from that intent. Helpers find a volumes list fragment by
 * data-source type, turn its rows into volume ids without the common prefix or section titles, and
 * press a volume-info button by its text. After every UI action the tests idle the main looper so
 * posted fragment and list changes are applied before checking.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvodex.slitherlink.SliPuzzleActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app from its launcher: the library, a volume's info and puzzles, and the puzzle screen. */
@RunWith(RobolectricTestRunner.class)
public class GenLibraryTest {
    private static final String VOL = "com.valvodex.slitherlink.vol.";
    @ClassRule
    public static final ContentServerRule server = new ContentServerRule();
    private GenMainActivity main;

    /** The splash opens the main screen after the app's start-up (500 ms after the first activity). */
    @Before
    public void launch() {
        server.pointApp();
        GenSplashActivity splash = Robolectric.buildActivity(GenSplashActivity.class).setup().get();
        // 1100 ms is more than the 500 ms the splash waits, so it has finished and started the
        // main screen by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GenMainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(GenMainActivity.class, next).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment currently shown in the main_content area.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * The tag is "volumesListFragment" plus the data-source type; these tests use 1 for the
     * library and 0 for the wishlist.
     */
    private ListView volumesList(int dataSourceType) {
        return (ListView) main.getTopContainer().getChildFragmentManager()
                .findFragmentByTag("volumesListFragment" + dataSourceType).requireView();
    }

    /** The rows: volume ids without their prefix, and section titles. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts after the header views; section titles are Strings, other rows are volumes.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            rows.add(row instanceof String ? (String) row : ((GenVolumesManager.Volume) row).getVolumeId().replace(VOL, ""));
        }
        return rows;
    }

    /**
     * Adds the header count back to turn a row index into a list position.
     */
    private static int position(ListView list, String volume) {
        return list.getHeaderViewsCount() + rows(list).indexOf(volume);
    }

    /**
     * Looks through the volume-info buttons for the one whose text equals title, clicks it and
     * idles; no match fails the test.
     */
    private void tap(String title) {
        ViewGroup buttons = top().requireView().findViewById(R.id.volumeInfoButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) {
                buttons.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    @Test
    public void theLibraryListsTheBundledVolumesAndAPuzzleIsCurrent() {
        // The library shows volumes 1020 and 1040 before 1, 2, 3; volume 1020 is current and its
        // first puzzle is the current puzzle.
        assertEquals(Arrays.asList("1020", "1040", "1", "2", "3"), rows(volumesList(1)));
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        assertEquals(VOL + 1020, manager.getCurrentVolume().getVolumeId());
        assertEquals(manager.getCurrentVolume().getPuzzleAtIndex(0), manager.getCurrentPuzzle());
    }

    @Test
    public void aVolumeOpensItsPuzzlesAndAChosenPuzzleOpensItsScreen() {
        ListView library = volumesList(1);
        // Clicking volume 1 opens its puzzle list with 4 rows; row 2 has a numbered title, a
        // detail starting with size, difficulty and 0% progress, and a non-null third item.
        library.performItemClick(null, position(library, "1"), 0);
        idle();
        GenPuzzlesListFragment puzzles = (GenPuzzlesListFragment) top();
        ListView list = puzzles.requireView().findViewById(R.id.listview);
        assertEquals(4, list.getCount());
        assertEquals("3. Volume 1 - 3", puzzles.getRow(2)[0]);
        assertTrue(((String) puzzles.getRow(2)[1]).startsWith("7x6 · Medium · 0%"));
        assertNotNull(puzzles.getRow(2)[2]);

        // Clicking position 1 makes that puzzle current and starts SliPuzzleActivity, which shows
        // the puzzle's name and a drawn board.
        list.performItemClick(null, 1, 0);
        assertEquals("SLC100102", GenVolumesManager.getSharedManager().getCurrentPuzzle().getPuzzleId());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SliPuzzleActivity.class.getName(), started.getComponent().getClassName());
        SliPuzzleActivity game = Robolectric.buildActivity(SliPuzzleActivity.class, started).setup().get();
        assertEquals("Volume 1 - 2", ((TextView) game.findViewById(R.id.puzzleName)).getText().toString());
        assertNotNull(((ImageView) game.findViewById(R.id.puzzleBoard)).getDrawable());

        // Going back from the puzzle list returns to the library container, where nothing is left
        // to go back to.
        assertTrue(main.canNavigateBack());
        main.navigateBack();
        idle();
        assertFalse(main.canNavigateBack());
        assertTrue(top() instanceof GenMainActivity.LibraryFragmentContainer);
    }

    @Test
    public void resetArchiveAndWishChangeTheVolumeAndItsList() {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 1);
        // A save with twelve line values gives the first puzzle progress once the volume
        // recalculates it.
        volume.getPuzzleAtIndex(0).setSaveData("<save><solution>1 1 1 1 1 1 1 1 1 1 1 1</solution></save>");
        volume.calculateProgress();
        assertTrue(volume.getProgress() > 0);

        ListView library = volumesList(1);
        // A long click opens the volume's info screen with its action buttons.
        library.getOnItemLongClickListener().onItemLongClick(library, null, position(library, "1"), 0);
        idle();
        // Resetting removes the save and brings progress back to 0.
        tap("Reset progress");
        assertNull(volume.getPuzzleAtIndex(0).getSaveData());
        assertEquals(0, volume.getProgress(), 0);

        // Archiving moves volume 1 under an "Archived" section at the end of the library list;
        // unarchiving puts it back in place.
        tap("Archive");
        assertTrue(volume.getIsArchived());
        assertEquals(Arrays.asList("1020", "1040", "2", "3", "Archived", "1"), rows(library));
        tap("Unarchive");
        assertEquals(Arrays.asList("1020", "1040", "1", "2", "3"), rows(library));

        // Leaves the info screen and opens the wishlist, where wishing volume 3 makes it the only
        // row and its detail shows a heart.
        main.navigateBack();
        main.navigateTo(R.id.navigation_shop_wishlist, null);
        idle();
        GenVolumesListFragmentContainer wishlist = main.getTopContainer();
        wishlist.onVolumeSelected(VOL + 3, GenVolumeSelectAction.ToggleWish);
        assertEquals(Arrays.asList("3"), rows(volumesList(0)));
        View row = volumesList(0).getAdapter().getView(1, null, volumesList(0));
        assertTrue(((TextView) row.findViewById(R.id.itemDetail)).getText().toString().contains("♥"));
        // The emptied wishlist goes back to the library.
        wishlist.onVolumeSelected(VOL + 3, GenVolumeSelectAction.ToggleWish);
        idle();
        assertTrue(top() instanceof GenMainActivity.LibraryFragmentContainer);

        // The list stores the flag at once.
        main.getTopContainer().onVolumeSelected(VOL + 1, GenVolumeSelectAction.Archive);
        // Dropping the shared manager forces the family to be read from stored state, so the
        // archive flag must already have been saved.
        GenVolumesManager.shared = null;
        assertTrue(GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 1).getIsArchived());
    }
}
