/*
 * Drives GenInAppPurchaseManager against the local content server that ContentServerRule starts
 * once for the class. Before each test the shared volumes manager is dropped, the app is pointed
 * at the server, and a single observer is registered for three notification names, storing each
 * posted notification's user info by name. Tests start a catalog, product or purchase operation
 * and then call awaitNotification, which spins the main looper until that name arrives and removes
 * it, so every wait consumes one posting. Catalog synchronization has to finish before products
 * can be synchronized or bought, which is why most tests begin with synchronize().
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GenInAppPurchaseManager against the stand-in content server and store. */
@RunWith(RobolectricTestRunner.class)
public class GenCatalogSyncTest {
    private static final String VOL = "com.valvodex.slitherlink.vol.";
    @ClassRule
    public static final ContentServerRule server = new ContentServerRule();
    /**
     * Keyed by notification name; a second posting of the same name before it is awaited replaces
     * the first.
     */
    private final Map<String, Map> posted = new HashMap<>();
    private final GenNotificationCenter.Observer observer = notification -> posted.put(notification.getName(), notification.getUserInfo());
    private GenInAppPurchaseManager manager;
    private GenVolumesManager.Family family;

    @Before
    public void connect() {
        // Clearing the shared manager makes getSharedManager build a new one, so each test starts
        // from freshly loaded volumes.
        GenVolumesManager.shared = null;
        server.pointApp();
        family = GenVolumesManager.getSharedManager().getFamily();
        manager = GenInAppPurchaseManager.getSharedManager();
        for (String name : new String[]{"systemCatalogUpdated", "systemProductDownloadFailure", "systemProductUpdateSuccess"}) {
            GenNotificationCenter.getSharedCenter().addObserver(name, null, observer);
        }
        // Lets the work queued by pointing the app and registering observers run before the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopObserving() {
        // Unregistering keeps notifications from later tests out of this instance's map.
        GenNotificationCenter.getSharedCenter().removeObserver(observer);
    }

    /** Runs the main looper until the notification is posted (downloads answer on other threads). */
    private Map awaitNotification(String name) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps; the assertion carries the name as its message
        // if the notification never comes.
        for (int i = 0; i < 1000 && !posted.containsKey(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(name, posted.containsKey(name));
        return posted.remove(name);
    }

    private void synchronize() throws InterruptedException {
        manager.synchronizeCatalog(false);
        awaitNotification("systemCatalogUpdated");
    }

    @Test
    public void aCatalogRunCountsTheMoreVolumesAndASyncMakesThem() throws Exception {
        // Downloading the catalog alone only counts what is new (2 volumes, 1 of them tablet only)
        // and creates no volume; synchronizing then creates them with the catalog's name, price,
        // URLs and flags, and the count drops to 0.
        manager.downloadCatalog();
        awaitNotification("systemCatalogUpdated");
        assertEquals(2, family.getMoreVolumesCount());
        assertEquals(1, family.getMoreTabletOnlyVolumesCount());
        assertNull(family.getVolumeWithId(VOL + 5));

        synchronize();
        GenVolumesManager.Volume paid = family.getVolumeWithId(VOL + 5);
        assertEquals("Slitherlink Vol. 5\nSteady Loops", paid.getName());
        assertEquals("$1.99", paid.getPrice());
        assertEquals("volumes/Slitherlink.Vol.5.xml", paid.getVolumeUrl());
        assertEquals("images/Slitherlink.Vol.5-small.png", paid.getSmallUrl());
        assertFalse(paid.getIsFree());
        assertTrue(family.getVolumeWithId(VOL + 4).getIsFree());
        assertTrue(family.getVolumeWithId(VOL + 6).getTabletOnly());
        assertEquals(0, family.getMoreVolumesCount());
    }

    @Test
    public void theFreeVolumeIsDownloadedWithItsPuzzles() throws Exception {
        synchronize();
        // Idling lets the request start; each pass waits for one more success notification until
        // the manager no longer reports the metadata download as running.
        manager.synchronizeProduct(VOL + 4);
        shadowOf(Looper.getMainLooper()).idle();
        while (manager.isDownloadingProductMetadata(VOL + 4)) {
            awaitNotification("systemProductUpdateSuccess");
        }
        GenVolumesManager.Volume volume = family.getVolumeWithId(VOL + 4);
        assertEquals(4, volume.getPuzzlesCount());
        // The downloaded volume file yields four puzzles with their XML, the info list, both
        // thumbnails and a volume no longer marked missing.
        assertTrue(volume.getPuzzleAtIndex(3).getPuzzleData().contains("<serialNumber>400004</serialNumber>"));
        assertEquals(4, volume.getInfoPuzzlesCount());
        assertTrue(volume.getPuzzlesInfo().startsWith("1.  5x5 Easy"));
        assertTrue(volume.hasSmallThumbnail() && volume.hasLargeThumbnail());
        assertFalse(volume.getIsMissing());
    }

    @Test
    public void aVolumeFileThatFailsToParseEndsTheUpdateWithoutMovingTheDate() throws Exception {
        synchronize();
        GenVolumesManager.Volume volume = family.getVolumeWithId(VOL + 4);
        // Pointing the volume URL at the small image makes the volume download return data that is
        // not puzzle XML.
        volume.setVolumeUrl(volume.getSmallUrl()); // an image where the puzzles' XML should be
        manager.synchronizeProduct(VOL + 4);
        shadowOf(Looper.getMainLooper()).idle();
        ContentServerRule.await(() -> !manager.isDownloadingProductMetadata(VOL + 4));
        // After the failed update the volume date stays before the catalog date and no puzzles
        // were added.
        assertTrue(volume.getDate().before(volume.getCatalogDate()));
        assertEquals(0, volume.getPuzzlesCount());
    }

    @Test
    public void aPurchaseTheStoreLeavesUnpaidFails() throws Exception {
        synchronize();
        // The store leaves this purchase unpaid, so a download failure is posted carrying the
        // product id and the purchase error text, and the volume stays unpurchased.
        manager.purchaseProduct(VOL + 5, null);
        Map failure = awaitNotification("systemProductDownloadFailure");
        assertEquals(VOL + 5, failure.get("productId"));
        assertEquals(GenericApplication.getAppContext().getString(R.string.GenProductPurchaseErrorAlertMessage), failure.get("error"));
        assertFalse(family.getVolumeWithId(VOL + 5).getIsPurchased());
    }
}
