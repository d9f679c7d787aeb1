/*
 * Exercises the shop tab of the main activity with Robolectric: the catalog sync banner, sorting,
 * filtering, a failed purchase, and a free download that then opens from the library. Each test
 * begins with a fresh volumes manager, the app pointed at the class-wide content server, and the
 * shop tab shown. sync advances the main looper past the start-up delay and polls until the
 * catalog is idle and vol.5 has its thumbnail. listed reads a tab's list through its fragment tag
 * and keeps only vol.4 to vol.6, so other catalog rows cannot disturb the order checks. choose
 * runs a sort or filter screen and hands its result back, and teardown waits for product downloads
 * before destroying the activity.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valvodex.generic.ContentServerRule.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** The shop tab against the stand-in content server and store. */
@RunWith(RobolectricTestRunner.class)
public class GenShopTest {
    /**
     * Volume ids are this prefix plus a number, as in VOL + 4.
     */
    private static final String VOL = "com.valvodex.slitherlink.vol.";
    @ClassRule
    public static final ContentServerRule server = new ContentServerRule();
    private ActivityController<GenMainActivity> controller;
    private GenMainActivity activity;

    @Before
    public void openShop() {
        GenVolumesManager.shared = null;
        server.pointApp();
        controller = Robolectric.buildActivity(GenMainActivity.class).setup();
        activity = controller.get();
        // Idling runs the fragment transaction and the work it posts, so the shop's list exists
        // when the test starts.
        activity.navigateToTab(R.id.navigation_shop, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeShop() throws InterruptedException {
        // The metadata downloads the shop started end before the next test drops the volumes.
        await(() -> !GenInAppPurchaseManager.getSharedManager().isDownloadingProducts());
        // The activity is taken through its lifecycle in order, so each test gets a new one.
        controller.pause().stop().destroy();
    }

    /** The app's start-up (500 ms after the first activity) syncs the catalog; the shop then fetches its volumes' metadata. */
    private void sync() throws InterruptedException {
        // idle() would run only tasks due now; idleFor moves the clock 600 ms, past the 500 ms
        // start-up delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        await(() -> {
            // vol.5 is null until the catalog arrives. The wait also needs its thumbnail, no
            // product download running and the catalog state kIdle, so the list is complete.
            GenVolumesManager.Volume paid = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 5);
            return paid != null && paid.hasSmallThumbnail() && !GenInAppPurchaseManager.getSharedManager().isDownloadingProducts()
                    && GenInAppPurchaseManager.getSharedManager().getCatalogUpdateState() == GenInAppPurchaseManager.CatalogUpdateState.kIdle;
        });
    }

    private GenShopListFragmentContainer shop() {
        // The shop tab's top container is this type once navigateToTab has run in setup.
        return (GenShopListFragmentContainer) activity.getTopContainer();
    }

    /** The catalog volumes the visible list shows, top to bottom. */
    private List<String> listed(int dataSourceType) {
        // The tag ends in the data source type: the tests use 2 for the shop and 1 for the
        // library, as in "volumesListFragment2".
        ListView list = (ListView) activity.getTopContainer().getChildFragmentManager()
                .findFragmentByTag("volumesListFragment" + dataSourceType).requireView();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // matches needs the whole id to fit, so "vol.5" passes while "vol.1", "vol.1020" and
            // "vol.45" do not. Rows that are not volumes are skipped.
            if (row instanceof GenVolumesManager.Volume && ((GenVolumesManager.Volume) row).getVolumeId().matches(".*vol\\.[4-6]")) {
                ids.add(((GenVolumesManager.Volume) row).getVolumeId());
            }
        }
        return ids;
    }

    /** Taps a button of the shop's action bar. */
    private void tap(int buttonId) {
        activity.getSupportActionBar().getCustomView().findViewById(buttonId).performClick();
    }

    /** Starts the screen that the shop launched for a result, taps the option at position. */
    private void choose(Class<? extends Activity> screen, int position) {
        // The launch is taken from the main activity's shadow, so it must be the shop's latest
        // launch for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        controller.pause();
        Activity chooser = Robolectric.buildActivity(screen, started.intent).setup().get();
        // The chooser's list is read as the first child of its content view.
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, list.getCheckedItemPosition()); // the current choice: "order", "all"
        // An item click is expected to finish the chooser with a result.
        shadowOf(list).performItemClick(position);
        assertTrue(chooser.isFinishing());
        // The result is delivered while paused. Resume and idle then let the list redraw with the
        // new choice.
        shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerShowsTheSyncStateAndTheShopListsTheCatalog() throws Exception {
        List<String> banner = syncWatchingTheBanner();
        // The first progress step shows the download message with "(0 %)". The default order lists
        // vol.6, vol.5 and vol.4.
        assertEquals(activity.getString(R.string.GenCatalogStateDownloadCatalogMessage) + " (0 %)", banner.get(0));
        assertEquals(Arrays.asList(VOL + 6, VOL + 5, VOL + 4), listed(2));
    }

    @Test
    public void aPausedShopShowsNoBanner() throws Exception {
        // While paused, at least one progress notification arrives, but each recorded text is
        // empty.
        controller.pause();
        List<String> banner = syncWatchingTheBanner();
        controller.resume();
        assertFalse(banner.isEmpty());
        assertTrue(banner.stream().allMatch(String::isEmpty));
    }

    /** The banner's text at each catalog progress step of a sync; "" while it is hidden. */
    private List<String> syncWatchingTheBanner() throws InterruptedException {
        List<String> banner = new ArrayList<>();
        // On each progress notification, the banner is taken as the progress bar's parent; if
        // there is no bar or the banner is hidden, "" is recorded.
        GenNotificationCenter.Observer observer = notification -> {
            View bar = activity.getWindow().getDecorView().findViewById(R.id.progressBar);
            View toast = (bar == null) ? null : (View) bar.getParent();
            banner.add(toast != null && toast.getVisibility() == View.VISIBLE ? ((TextView) toast.findViewById(R.id.textView)).getText().toString() : "");
        };
        // The observer is added only around the sync, then removed so it does not outlive this
        // test.
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateProgress", null, observer);
        sync();
        GenNotificationCenter.getSharedCenter().removeObserver(observer);
        return banner;
    }

    @Test
    public void aSortChoiceReordersTheList() throws Exception {
        sync();
        tap(R.id.sortButton);
        choose(GenVolumesSortActivity.class, 3); // name
        assertEquals("name", GenVolumesManager.getSharedManager().getFamily().getShopSortKey());
        // Sorted by name, the order becomes vol.4, vol.5, vol.6.
        assertEquals(Arrays.asList(VOL + 4, VOL + 5, VOL + 6), listed(2));
    }

    @Test
    public void sortByDifficultyOrdersVolumesNotDownloadedByTheirInfo() throws Exception {
        sync();
        tap(R.id.sortButton);
        choose(GenVolumesSortActivity.class, 1); // difficulty: vol.4 Easy, vol.5 Medium, vol.6 Hard
        assertEquals(Arrays.asList(VOL + 4, VOL + 5, VOL + 6), listed(2));
    }

    @Test
    public void aFilterChoiceHidesVolumes() throws Exception {
        sync();
        tap(R.id.filterButton);
        choose(GenVolumesFilterActivity.class, 2); // free
        // Of vol.4 to vol.6, only vol.4 is free.
        assertEquals(Arrays.asList(VOL + 4), listed(2));
    }

    @Test
    public void anUnpaidPurchaseEndsInTheErrorAlert() throws Exception {
        sync();
        // The store holds no purchase of vol.5. The wait dialog shows at once, then the flow ends
        // in the error alert with vol.5 still not bought.
        shop().onVolumeSelected(VOL + 5, GenVolumeSelectAction.Purchase);
        assertTrue(shop().isShowingWaitDialog());
        await(() -> !shop().isShowingWaitDialog());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.GenProductPurchaseErrorAlertMessage), shadowOf(alert).getMessage());
        assertFalse(GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 5).getIsPurchased());
    }

    @Test
    public void aDownloadedFreeVolumeOpensFromTheLibrary() throws Exception {
        sync();
        // After the download finishes, the library tab (tag 1) lists vol.4 alone among vol.4 to
        // vol.6.
        shop().onVolumeSelected(VOL + 4, GenVolumeSelectAction.Download);
        await(() -> !shop().isShowingWaitDialog());
        activity.navigateToTab(R.id.navigation_library, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(VOL + 4), listed(1));
        ListView library = (ListView) activity.getTopContainer().getChildFragmentManager()
                .findFragmentByTag("volumesListFragment1").requireView();
        // The row is found by id because the library may hold other volumes above it.
        for (int i = 0; i < library.getAdapter().getCount(); i++) {
            Object row = library.getAdapter().getItem(i);
            if (row instanceof GenVolumesManager.Volume && ((GenVolumesManager.Volume) row).getVolumeId().equals(VOL + 4)) {
                shadowOf(library).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView puzzles = activity.findViewById(R.id.listview);
        // Opening vol.4 shows its 4 puzzles.
        assertEquals(4, puzzles.getAdapter().getCount());
    }
}
