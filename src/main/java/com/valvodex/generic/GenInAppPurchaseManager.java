/*
 * Keeps the app's volume catalog, Google Play Billing purchases and downloaded volume data in
 * step, through three workers that each hold their own state. CatalogWorker fetches a plist
 * catalog and a bonus-puzzle list in parallel, asks Play for SKU details (and owned purchases when
 * restoring), then merges the results into the GenVolumesManager family. ProductWorker fetches up
 * to four items per product (two thumbnails, an info plist, the puzzle list) under
 * "productId#item" keys. PurchaseWorker runs the billing flow and then downloads the bought
 * volume. Outcomes are posted as GenNotificationCenter notifications. Public entry points post
 * their work to a main-looper Handler, and the billing callbacks that change worker state are
 * re-posted there as well.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Process-wide singleton reached through getSharedManager; the constructor is private and
 * registers this instance's notification observers.
 */
public class GenInAppPurchaseManager {

    /**
     * Intervals added to the current epoch time to set nextDownload: 86,400,000 ms after a catalog
     * success whose bonus sync worked, 3,600,000 ms otherwise.
     */
    private static final long SUCCESS_RECHECK_TIME = 24 * 3600 * 1000; // miliseconds
    private static final long FAILURE_RECHECK_TIME = 1 * 3600 * 1000;
    /**
     * Timeout for a worker job, in milliseconds because Handler.postDelayed takes milliseconds;
     * TimeoutTimer also keeps it in nanoseconds (120,000 × 1,000,000 = 1.2e11 ns).
     */
    private static final long TIMEOUT = 120 * 1000;
    /**
     * These messages are resolved once, when the class is initialised, so the application context
     * must exist before the class is first touched, and a later locale change does not alter them.
     */
    private static final String CATALOG_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenCatalogErrorAlertMessage);
    private static final String PRODUCT_PURCHASE_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenProductPurchaseErrorAlertMessage);
    private static final String PRODUCT_DOWNLOAD_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenProductDownloadErrorAlertMessage);
    private static final String BONUS_DOWNLOAD_ERROR_MESSAGE = GenericApplication.getAppContext().getString(R.string.GenBonusDownloadErrorAlertMessage);
    /**
     * Item names for one product; each is the map key of its connection in ProductWorker and the
     * part after '#' in that connection's identifier, e.g. "vol.12#Small".
     */
    private static final String PROD_ITEM_INFO = "Info", PROD_ITEM_PUZZLES = "Puzzles", PROD_ITEM_LARGE = "Large", PROD_ITEM_SMALL = "Small";

    /**
     * Keys read from the catalog plist (Volumes section) and from a volume's info plist (Puzzles
     * section).
     */
    private static final String CAT_SECTION_VOLUMES = "Volumes",
            CAT_SECTION_PUZZLES = "Puzzles",
            CAT_ITEM_PRODUCT_ID = "Product ID", CAT_ITEM_INDEX = "Index", CAT_ITEM_URL = "URL", CAT_ITEM_VOLUME_INFO = "Info", CAT_ITEM_ICONS = "Icons",
            CAT_ITEM_PRODUCT_NAME = "Product Name", CAT_ITEM_VARIANT = "Variant", CAT_ITEM_MODEL = "Model", CAT_ITEM_IPAD_ONLY = "iPad only",
            CAT_ITEM_FREE = "Free", CAT_ITEM_SIZE = "Size", CAT_ITEM_DIFFICULTY = "Difficulty", CAT_ITEM_DATE = "Last modified date";

    public enum CatalogUpdateState {
        kDownloadCatalog,
        kUpdateVolumes,
        kRestorePurchases,
        kIdle,
        kCancelled;

        /**
         * Numbers the states from 1, so kDownloadCatalog is 1 and kCancelled is 5.
         */
        public int getValue() {
            return ordinal() + 1;
        }
    }

    /**
     * Replaced by startBillingClient whenever it is null or CLOSED, so code must read the field at
     * call time and not keep a copy.
     */
    private BillingClient billingClient;
    private final CatalogWorker catalogWorker = new CatalogWorker();
    private final ProductWorker productWorker = new ProductWorker();
    private final PurchaseWorker purchaseWorker = new PurchaseWorker();
    private static GenInAppPurchaseManager shared = null;
    /**
     * Epoch milliseconds before which performTimedActions will not download the catalog; 0 makes
     * the first check due at once.
     */
    private long nextDownload = 0;
    /**
     * Main-looper handler; billing callbacks are posted through it so they change worker state on
     * the main thread.
     */
    private final Handler defaultHandler = new Handler(Looper.getMainLooper());

    /**
     * The first call builds the instance and runs performTimedActions, which downloads the catalog
     * only if the billing client already reports ready by then.
     */
    public static GenInAppPurchaseManager getSharedManager() {
        if (shared == null) {
            shared = new GenInAppPurchaseManager();
            shared.performTimedActions();
        }
        return shared;
    }

    private GenInAppPurchaseManager() {
        // Observers live for the whole process: AppClosing tears the workers and billing client
        // down, and the two catalog observers move nextDownload.
        GenNotificationCenter.getSharedCenter().addObserver("systemAppClosing", null, new AppClosing());
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, new CatalogUpdateSuccess());
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, new CatalogUpdateFailure());
        // The connection starts asynchronously, so isReady may still be false right after
        // construction.
        startBillingClient();
    }

    /**
     * Builds a new client only when none exists or the old one was closed, then connects only when
     * it is DISCONNECTED, so a client that is connecting or connected is left alone. The setup
     * result is only logged; callers see readiness later through isReady. Methods that fail
     * because billing is not ready call this first so a later retry can succeed.
     */
    private void startBillingClient() {
        if (billingClient == null || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            billingClient = BillingClient.newBuilder(GenericApplication.getAppContext())
                    .setListener(new PurchaseUpdated())
                    .enablePendingPurchases()
                    .build();

            Log.d("GenInAppPurchaseManager billingClient build");
        }

        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            // Neither setup callback changes state; a disconnect is only repaired by the next
            // startBillingClient call.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d("GenInAppPurchaseManager billingClient onBillingSetupFinished");
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("GenInAppPurchaseManager billingClient onBillingServiceDisconnected");
                }
            });

            Log.d("GenInAppPurchaseManager billingClient startConnection");
        }
    }

    /**
     * After endConnection the client reports CLOSED, which makes the next startBillingClient build
     * a fresh one.
     */
    private void stopBillingClient() {
        if (billingClient != null) {
            billingClient.endConnection();
            Log.d("GenInAppPurchaseManager billingClient endConnection");
        }
    }

    public boolean isReady() {
        return (billingClient != null && billingClient.isReady());
    }

    /**
     * Receives purchase updates from Play; updateProductState also calls it directly to replay one
     * owned purchase.
     */
    private final class PurchaseUpdated implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            final int responseCode = billingResult.getResponseCode();

            // A null or empty list still reaches processProductPayment with a null purchase, which
            // then falls back to purchaseProductId for the product id.
            if ( (purchases != null) && (purchases.size() > 0) ) {
                for (Purchase purchase : purchases) {
                    // A purchased but unacknowledged purchase is acknowledged first, and
                    // processProductPayment then gets the acknowledgement's response code and not
                    // the update's code. The acknowledgement callback is re-posted to the main
                    // handler.
                    if ( (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && !purchase.isAcknowledged() ) {
                        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        ackPurchaseResult -> defaultHandler.post(() -> {
                                            final int ackResponseCode = ackPurchaseResult.getResponseCode();
                                            purchaseWorker.processProductPayment(ackResponseCode, purchase);
                                        }));
                    } else {
                        // Pending, already acknowledged or unspecified purchases go on with the
                        // update's own response code.
                        purchaseWorker.processProductPayment(responseCode, purchase);
                    }
                }
            } else {
                // For example a cancelled billing screen arrives with USER_CANCELED and no
                // purchases; that code matches none of processProductPayment's branches, so it
                // ends in a purchase error notification.
                purchaseWorker.processProductPayment(responseCode, null);
            }
        }
    }

    /**
     * Downloads the catalog only when the scheduled time has passed and billing is ready;
     * otherwise it logs the remaining wait, e.g. nextDownload 3,600,000 ms ahead logs 3600
     * seconds.
     */
    public void performTimedActions() {
        Log.d("InApp Purchase Manager: performTimedActions");
        long nowTime = new java.util.Date().getTime();
        if ((nowTime >= nextDownload) && (isReady() == true)) {
            downloadCatalog();
        } else {
            // The difference is cast to int before the division by 1000, and it is zero or
            // negative when the download was due but billing was not ready.
            Log.i("InApp Purchase Manager: next catalog download in %d seconds", (int) (this.nextDownload - nowTime) / 1000);
        }
    }

    /**
     * On the main handler: a running job that already synchronizes volumes is kept and this
     * request is dropped; a plain download job is cancelled, which clears its timer so work can
     * start a synchronizing job in its place.
     */
    public void synchronizeCatalog(boolean restorePurchases) {
        defaultHandler.postDelayed(() -> {
                    if (catalogWorker.isWorking()) {
                        if (catalogWorker.isSyncronizeVolumes() == true) {
                            return;
                        } else {
                            catalogWorker.cancel();
                        }
                    }
                    // No product id is passed, so the job counts volumes not yet known in
                    // updateDownloadedData.
                    catalogWorker.work(true, restorePurchases, null, 0);
                }
                , 0);
    }

    /**
     * A plain refresh without volume merge or restore; it gives way to any job already running and
     * never cancels it.
     */
    public void downloadCatalog() {
        defaultHandler.postDelayed(() -> {
                    if (catalogWorker.isWorking()) {
                        return;
                    }
                    catalogWorker.work(false, false, null, 0);
                }
                , 0);
    }

    /**
     * Forces every item of the product to be fetched again, while downloadProductMetadata fetches
     * only missing or outdated items.
     */
    public void synchronizeProduct(String productId) {
        defaultHandler.postDelayed(() -> productWorker.work(productId, true)
                , 0);
    }

    public void downloadProductMetadata(String productId) {
        defaultHandler.postDelayed(() -> productWorker.work(productId, false)
                , 0);
    }

    public boolean isDownloadingProductMetadata(String productId) {
        return productWorker.isWorkingOnProduct(productId);
    }

    public boolean isDownloadingProducts() {
        return productWorker.isWorking();
    }

    public float getCatalogUpdateProgress() {
        return catalogWorker.getCatalogUpdateProgress();
    }

    /** The running catalog job's phase; kIdle when none runs, kCancelled after a cancelled one. */
    public CatalogUpdateState getCatalogUpdateState() {
        if (!catalogWorker.isWorking()) {
            return catalogWorker.isCancelled ? CatalogUpdateState.kCancelled : CatalogUpdateState.kIdle;
        }
        // The restore phase is shown once SKU details have arrived, even while the purchases query
        // is still outstanding.
        if (catalogWorker.restorePurchases && catalogWorker.appStoreProducts != null) {
            return CatalogUpdateState.kRestorePurchases;
        }
        // downloadingVolumes turns true as soon as the catalog is parsed, before the SKU details
        // come back.
        return catalogWorker.downloadingVolumes ? CatalogUpdateState.kUpdateVolumes : CatalogUpdateState.kDownloadCatalog;
    }

    public String getCatalogUpdateStateMessage() {
        // Idle and cancelled states have no message and yield an empty string.
        switch (getCatalogUpdateState()) {
            case kDownloadCatalog:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateDownloadCatalogMessage);
            case kUpdateVolumes:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateUpdateVolumesMessage);
            case kRestorePurchases:
                return GenericApplication.getAppContext().getString(R.string.GenCatalogStateRestorePurchasesMessage);
            default:
                return "";
        }
    }

    /** The family's volumes whose metadata is older than the catalog's. */
    public int getProductMetadataMissingCount() {
        int count = 0;
        for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
            // reportProductSuccess stamps the catalog date onto a volume once all its items arrive
            // without failure, which takes that volume out of this count.
            if (volume.getDate().before(volume.getCatalogDate())) {
                count++;
            }
        }
        return count;
    }

    /** The share done of the four items (Small, Large, Info, Puzzles) a product update may fetch; 1 when none runs. */
    public float getProductUpdateProgress(String productId) {
        HashMap<String, GenURLConnection> items = productWorker.activeConnections.get(productId);
        // The entry holds only the connections still running, e.g. two items started and one
        // finished gives 1 - 1/4 = 0.75; the entry is removed once empty, which reads as 1.
        return (items == null) ? 1.0f : 1.0f - items.size() / 4.0f;
    }

    public void purchaseProduct(String productId, Activity activity) {
        // When ready, a running purchase or download job is cancelled on the main handler before
        // the new purchase starts, so at most one purchase job runs. When not ready, billing is
        // restarted and the failure notification is posted at once on the caller's thread.
        if (isReady()) {
            defaultHandler.postDelayed(() -> {
                        if (purchaseWorker.isWorking()) {
                            purchaseWorker.cancel();
                        }
                        purchaseWorker.work(productId, true, activity);
                    }
                    , 0);
        } else {
            startBillingClient();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
            map.put("productId", productId);
            purchaseWorker.reportPurchaseError(map);
        }
    }

    // re-checks the purchase state of a single product
    public void updateProductState(String productId) {
        // Looks up owned in-app purchases and replays the first one whose first SKU matches
        // through PurchaseUpdated, so acknowledgement and download follow the normal path. A
        // non-OK query result is dropped without any notification.
        if (isReady()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
                defaultHandler.post(() -> {
                    final int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        return;
                    }

                    for (Purchase purchase : list) {
                        final List<String> productsIds = purchase.getSkus();
                        final String id = productsIds.get(0);
                        if (productId.equals(id)) {
                            new PurchaseUpdated().onPurchasesUpdated(billingResult, Collections.singletonList(purchase));
                            return;
                        }
                    }
                    // No owned purchase matches: setting purchaseProductId lets
                    // processProductPayment resolve the id with a null purchase, and the ERROR
                    // code clears the volume's pending and purchased flags and reports a failure.
                    purchaseWorker.purchaseProductId = productId;
                    purchaseWorker.processProductPayment(BillingClient.BillingResponseCode.ERROR, null);
                });
            });
        } else {
            // When billing is not ready this only restarts the client; no notification is posted.
            startBillingClient();
        }
    }

    /**
     * Same one-job rule as purchaseProduct, but it downloads an owned or free volume without any
     * billing flow, so it does not check isReady.
     */
    public void downloadMissingProduct(String productId, Activity activity) {
        defaultHandler.postDelayed(() -> {
                    if (purchaseWorker.isWorking()) {
                        purchaseWorker.cancel();
                    }
                    purchaseWorker.work(productId, false, activity);
                }
                , 0);
    }

    /**
     * The bonus volume has no catalog URL; PurchaseWorker.work sends its id to the fixed bonus
     * endpoint.
     */
    public void downloadBonusProduct(Activity activity) {
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        final String bonusVolumeId = family.getBonusVolumeId();
        downloadMissingProduct(bonusVolumeId, activity);
    }

    /**
     * Runs one purchase or download at a time; the job counts as running while timeoutTimer is
     * running. productsReceipt keeps purchase tokens by product id, and activeConnections is keyed
     * by product id, or "Catalog" while URLs are being fetched.
     */
    private class PurchaseWorker {
        private boolean isCancelled;
        private String purchaseProductId;
        private final HashMap<String, String> productsReceipt = new HashMap<String, String>();
        private final HashMap<String, GenURLConnection> activeConnections = new HashMap<String, GenURLConnection>();
        /**
         * On timeout the job's connections are cancelled and a download error with an empty
         * product id is posted.
         */
        private final TimeoutTimer timeoutTimer = new TimeoutTimer(() -> {
            cancel();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
            map.put("productId", "");
            reportPurchaseError(map);
        });

        /**
         * Handles the finished volume or bonus download. The timer is paused first so parsing
         * cannot trip the timeout; each exit either reports an error or success, and both clear
         * the timer and end the job.
         */
        private GenURLConnection.OnDownloadCompleteListener productDownloadCompleteListener = (String productId, boolean success, byte[] data) -> {
            timeoutTimer.pause();

            boolean bonusVolume = productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
            if (success == false) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", bonusVolume ? BONUS_DOWNLOAD_ERROR_MESSAGE : PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                map.put("productId", productId);
                reportPurchaseError(map);
                activeConnections.remove(productId);
                return;
            }

            Log.d("InApp Purchase Manager: product download success: %s", productId);

            timeoutTimer.reset();
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();

            GenVolumesManager.Volume volume = family.getVolumeWithId(productId);
            // The current puzzle list is kept so a failed parse can put it back on the volume.
            ArrayList<GenVolumesManager.Puzzle> puzzles = (volume != null) ? volume.getPuzzles() : null;

            ByteArrayInputStream input = new ByteArrayInputStream(data);
            String nextUpdate = "";
            try {
                // A null volume makes volumeParser throw when it stores the ids, so that case also
                // ends in the error branch.
                nextUpdate = GenInAppPurchaseManager.volumeParser(input, volume);
            } catch (Exception e) {
                if (volume != null)
                    volume.setPuzzles(puzzles);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", bonusVolume ? BONUS_DOWNLOAD_ERROR_MESSAGE : PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                map.put("productId", productId);
                reportPurchaseError(map);
                activeConnections.remove(productId);
                return;
            }

            // For the bonus volume a server "next update" date (UTC, yyyy-MM-dd'T'HH:mm:ss'Z')
            // later than the server's current date becomes the volume's update date. Otherwise an
            // update date still at epoch 0, the marker the catalog bonus sync sets for new
            // puzzles, is moved to Long.MAX_VALUE. A parse failure is only logged and the download
            // still succeeds.
            if (bonusVolume && !nextUpdate.isEmpty()) {
                try {
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date date = simpleFormat.parse(nextUpdate);
                    if (date.after(GenServerInfoManager.getSharedManager().getServerDate()) == true) {
                        volume.setUpdateDate(date);
                    } else if (volume.getUpdateDate().equals(new Date(0)) == true) {
                        volume.setUpdateDate(new Date(Long.MAX_VALUE));
                    }
                } catch (Exception ex) {
                    Log.w("InApp Purchase Manager: productDownloadCompleteListener failed to set update date for bonus volume. Error: %s", ex.getMessage());
                }
            }

            // Success is reported only after progress is recalculated, so listeners see the new
            // puzzle list.
            volume.calculateProgress();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("productId", productId);
            reportPurchaseSuccess(map);
            activeConnections.remove(productId);
        };

        public PurchaseWorker() {
        }

        /**
         * pause leaves timeoutStart above zero, so a job whose timer is paused still counts as
         * working.
         */
        public boolean isWorking() {
            return timeoutTimer.isRunning();
        }

        /**
         * isCancelled is read later by processProductPayment, so a purchase that completes after
         * cancel is still recorded and announced but not downloaded.
         */
        public void cancel() {
            for (GenURLConnection connection : activeConnections.values()) {
                connection.cancel(true);
            }
            activeConnections.clear();
            timeoutTimer.clear();
            isCancelled = true;
        }

        /**
         * A second request while a job runs fails at once with an error notification. A non-bonus
         * volume with no volume URL first fetches the catalog to fill in its URLs and continues
         * from processCatalog; other volumes go straight to the bonus download, the plain download
         * or the purchase.
         */
        public void work(String productId, boolean purchase, Activity activity) {
            if (isWorking() == true) {
                Log.i("InApp Purchase Manager: Product Worker already working. Failed to purchase %s", productId);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                map.put("productId", productId);
                reportPurchaseError(map);
                return;
            }

            Log.d("InApp Purchase Manager: Started new product download");

            // The timer starts before the checks below, so their error reports, which clear it,
            // leave the worker idle again.
            timeoutTimer.reset();
            isCancelled = false;
            boolean bonusVolume = productId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());

            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            if (volume == null) {
                final String message = purchase ? "purchase" : "download";
                Log.w("InApp Purchase Manager: Product %s failed - matching volume not found", message);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                map.put("productId", productId);
                reportPurchaseError(map);
                return;
            } else {
                if (bonusVolume == false) {
                    String volumeUrl = volume.getVolumeUrl();
                    if (TextUtils.isEmpty(volumeUrl)) {
                        String url = GenAppUtils.getCatalogURL();
                        if (TextUtils.isEmpty(url)) {
                            final String message = purchase ? "purchase" : "download";
                            Log.w("InApp Purchase Manager: Product %s failed - volume url is missing", message);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                            map.put("productId", productId);
                            reportPurchaseError(map);
                            return;
                        }

                        // Parse errors and failures from processCatalog are turned into the same
                        // failure as a failed fetch; the "Catalog" entry is removed in both cases.
                        GenURLConnection connection = new GenURLConnection("Catalog", (identifier, success, data) -> {
                            try {
                                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(data);
                                processCatalog(rootDict, productId, purchase, activity);
                            } catch (Exception e) {
                                success = false;
                            }

                            if (success == false) {
                                final String message = purchase ? "purchase" : "download";
                                Log.w("InApp Purchase Manager: Product %s failed - volume url is missing", message);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                                map.put("productId", productId);
                                reportPurchaseError(map);
                            }
                            activeConnections.remove("Catalog");
                        });
                        connection.execute(new String[]{url});
                        activeConnections.put("Catalog", connection);
                        return;
                    }
                }
            }

            if (bonusVolume) {
                downloadBonusProduct();
            } else {
                if (purchase == false) {
                    downloadProduct(productId);
                } else {
                    purchaseProduct(productId, activity);
                }
            }
        }

        /**
         * Copies the volume URL, info URL and icon URLs (index 0 small, index 1 large) onto
         * volumes the family already has; catalog ids are lower-cased with the root locale to
         * match family ids, and unknown ids are skipped. It then goes on with the same step that
         * work would have taken.
         */
        private void processCatalog(NSDictionary rootDict, String productId, boolean purchase, Activity activity) {
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();

            GenVolumesManager.Volume volume;
            NSArray volumesArray = (NSArray) rootDict.get(CAT_SECTION_VOLUMES);
            for (int idx = 0; idx < volumesArray.count(); ++idx) {
                NSDictionary volumeDict = (NSDictionary) volumesArray.objectAtIndex(idx);
                volume = family.getVolumeWithId(volumeDict.objectForKey(CAT_ITEM_PRODUCT_ID).toString().toLowerCase(Locale.ROOT));
                if (volume != null) {
                    volume.setVolumeUrl(volumeDict.objectForKey(CAT_ITEM_URL).toString());
                    volume.setInfoUrl(volumeDict.objectForKey(CAT_ITEM_VOLUME_INFO).toString());

                    // volume icons
                    NSArray iconsArray = (NSArray) volumeDict.objectForKey(CAT_ITEM_ICONS);
                    if (iconsArray.count() > 0)
                        volume.setSmallUrl(iconsArray.objectAtIndex(0).toString());
                    if (iconsArray.count() > 1)
                        volume.setLargeUrl(iconsArray.objectAtIndex(1).toString());
                }
            }

            final String bonusVolumeId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId();
            if (productId.equals(bonusVolumeId)) {
                downloadBonusProduct();
            } else {
                if (purchase == false) {
                    downloadProduct(productId);
                } else {
                    purchaseProduct(productId, activity);
                }
            }
        }

        /**
         * Not ready: billing is restarted and the error carries an extra "error info" entry for
         * diagnosis.
         */
        private void purchaseProduct(String productId, Activity activity) {
            if (isReady() == false) {
                startBillingClient();

                HashMap<String, String> map = new HashMap<>();
                map.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                map.put("productId", productId);
                map.put("error info", "purchaseProduct Billing client is not ready");
                reportPurchaseError(map);
                return;
            }

            try {
                List<String> products = new ArrayList<>();
                products.add(productId);
                final SkuDetailsParams.Builder querySkuBuilder = SkuDetailsParams.newBuilder();
                querySkuBuilder.setSkusList(products).setType(BillingClient.SkuType.INAPP);

                // The SKU query answers off the main thread, so its handling is posted to
                // defaultHandler.
                billingClient.querySkuDetailsAsync(querySkuBuilder.build(),
                        (purchaseResult, skuDetailsList) -> {
                            defaultHandler.post(() -> {
                                int resultCode = purchaseResult.getResponseCode();

                                if (resultCode == BillingClient.BillingResponseCode.OK) {
                                    // The timer is paused while the billing screen is open, since
                                    // the user may take longer than the timeout; pause still
                                    // leaves the job counted as working until
                                    // processProductPayment reports its outcome.
                                    timeoutTimer.pause();

                                    if ((skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                                        // Kept so processProductPayment can name the product when
                                        // Play reports a result with no purchase list.
                                        purchaseProductId = skuDetailsList.get(0).getSku();

                                        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();

                                        final BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                                        // launchBillingFlow's code only says whether the screen
                                        // opened; the outcome of the purchase arrives later
                                        // through PurchaseUpdated. An empty SKU list is turned
                                        // into ERROR.
                                        resultCode = result.getResponseCode();
                                    } else {
                                        resultCode = BillingClient.BillingResponseCode.ERROR;
                                    }
                                }

                                // Already owned: the volume is marked purchased and a purchase
                                // success is posted with cancelled "true"; no download is started
                                // here.
                                if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                                    if (volume != null) {
                                        volume.setIsPending(false);
                                        volume.setIsPurchased(true);
                                    }

                                    final String cancelled = Boolean.toString(true);
                                    final HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("productId", productId);
                                    map.put("cancelled", cancelled);
                                    GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, map);
                                } else if (resultCode != BillingClient.BillingResponseCode.OK) {
                                    startBillingClient();
                                    Log.w("InApp Purchase Manager: Products download from playstore failed with code: %d", resultCode);

                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                                    map.put("productId", productId);
                                    reportPurchaseError(map);
                                }
                            });
                        });
            } catch (Exception e) {
                Log.w("InApp Purchase Manager: Products download from playstore failed with response: %s", e.getMessage());

                HashMap<String, String> map = new HashMap<String, String>();
                // The exception's localized message is used as the error text when it is
                // non-empty, otherwise the generic purchase message.
                map.put("error", (e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0) ? e.getLocalizedMessage() : PRODUCT_PURCHASE_ERROR_MESSAGE);
                map.put("productId", productId);
                reportPurchaseError(map);
            }
        }

        /**
         * Decides the outcome of a purchase. With OK and a purchase in a known state the volume's
         * pending flag is set; a non-pending purchase stores its token, marks the volume purchased
         * and starts the download unless the job was cancelled. ITEM_ALREADY_OWNED marks the
         * volume owned and downloads it too. ERROR clears both flags. Any case that does not set
         * complete, including ERROR, OK with an unspecified state and every other code, posts a
         * purchase error.
         */
        public void processProductPayment(int responseCode, Purchase purchase) {
            boolean complete = false;
            // The first SKU of the purchase names the product; without one the id saved when the
            // billing flow was launched is used.
            String productId = (purchase != null && purchase.getSkus().size() > 0) ? purchase.getSkus().get(0) : purchaseProductId;

            if (responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    boolean pending = (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);

                    GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                    volume.setIsPending(pending);
                    if (pending == false) {
                        final String receipt = purchase.getPurchaseToken();
                        productsReceipt.put(productId, receipt);
                        volume.setIsPurchased(true);
                    }

                    final String cancelled = Boolean.toString(isCancelled);
                    final HashMap<String, String> map = new HashMap<>();
                    map.put("productId", productId);
                    map.put("cancelled", cancelled);
                    // Posted for pending purchases too, with "cancelled" telling listeners whether
                    // the job had been cancelled.
                    GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, map);
                    complete = true;

                    if ((isCancelled == false) && (pending == false)) {
                        downloadProduct(productId);
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                if (volume != null) {
                    volume.setIsPending(false);
                    volume.setIsPurchased(true);
                }

                final String cancelled = Boolean.toString(isCancelled);
                final HashMap<String, String> map = new HashMap<>();
                map.put("productId", productId);
                map.put("cancelled", cancelled);
                GenNotificationCenter.getSharedCenter().postNotification("systemProductPurchaseSuccess", this, map);
                complete = true;

                if (isCancelled == false) {
                    downloadProduct(productId);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                if (volume != null) {
                    volume.setIsPending(false);
                    volume.setIsPurchased(false);
                }
            }

            if (complete == false) {
                HashMap<String, String> map = new HashMap<>();
                map.put("error", PRODUCT_PURCHASE_ERROR_MESSAGE);
                map.put("productId", (productId != null) ? productId : "");
                reportPurchaseError(map);
            }

            // Cleared so a later result without a purchase does not reuse this product id.
            purchaseProductId = "";
        }

        /**
         * A missing volume, or one neither purchased nor free, is a download error. A volume that
         * is not missing is reported as success without a network call. Otherwise the timer
         * restarts and the volume URL, made absolute by getFullServerURL, is fetched into
         * productDownloadCompleteListener.
         */
        private void downloadProduct(String productId) {
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            boolean isFree = (volume != null) ? volume.getIsFree() : false;
            boolean isPurchased = (volume != null) ? volume.getIsPurchased() : (productsReceipt.get(productId) != null);

            if ((volume == null) || (isPurchased == false && isFree == false)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                map.put("productId", productId);
                reportPurchaseError(map);
                return;
            }

            if (volume.getIsMissing() == false) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("productId", productId);
                reportPurchaseSuccess(map);
                return;
            }

            timeoutTimer.reset();
            String url = GenAppUtils.getFullServerURL(volume.getVolumeUrl());
            GenURLConnection connection = new GenURLConnection(productId, productDownloadCompleteListener);
            connection.execute(new String[]{url});
            activeConnections.put(productId, connection);
        }

        /**
         * The bonus list comes from a fixed endpoint with the family name as the "app" query
         * value; the connection is keyed by the bonus volume id so the listener recognises the
         * bonus case.
         */
        private void downloadBonusProduct() {
            timeoutTimer.reset();
            String urlStr = GenAppUtils.getFullServerURL(String.format("bonuspuzzles.aspx?app=%s", GenAppUtils.getFamilyName()));
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
            final String bonusVolumeId = family.getBonusVolumeId();
            GenURLConnection connection = new GenURLConnection(bonusVolumeId, productDownloadCompleteListener);
            connection.execute(new String[]{urlStr});
            activeConnections.put(bonusVolumeId, connection);
        }

        /**
         * Posts the download success and a general volumes-updated notice, then clears the timer,
         * which ends the job.
         */
        private void reportPurchaseSuccess(HashMap<String, String> map) {
            GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadSuccess", this, map);
            GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
            timeoutTimer.clear();
        }

        /**
         * Clears the timer first, so listeners of the failure already see the worker idle.
         */
        public void reportPurchaseError(HashMap<String, String> map) {
            timeoutTimer.clear();
            GenNotificationCenter.getSharedCenter().postNotification("systemProductDownloadFailure", this, map);
        }
    }

    /**
     * Fetches display metadata for several products at once. activeConnections maps a product id
     * to its running item connections, and successState to whether every item of that product has
     * so far succeeded. A product counts as in progress exactly while it has an entry in
     * activeConnections.
     */
    private class ProductWorker {
        private HashMap<String, HashMap<String, GenURLConnection>> activeConnections = new HashMap<String, HashMap<String, GenURLConnection>>();
        private HashMap<String, Boolean> successState = new HashMap<>();

        /**
         * On timeout every product is cancelled and an error without a product id is posted.
         */
        private TimeoutTimer timeoutTimer = new TimeoutTimer(() -> {
            cancel();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
            reportProductError(map);
        });

        /**
         * Handles a finished Small or Large thumbnail. The identifier "productId#item" is split on
         * '#', and the item is removed from the product's map before anything else, so progress
         * counts it as done even when it fails.
         */
        private GenURLConnection.OnDownloadCompleteListener thumbnailDownloadCompleteListener = (String identifier, boolean success, byte[] data) -> {

            String[] identifierParts = identifier.split("#");
            String productId = identifierParts[0];
            String item = identifierParts[1];
            Boolean isSmall = item.equals(PROD_ITEM_SMALL);

            HashMap<String, GenURLConnection> map = activeConnections.get(productId);
            map.remove(item);

            if (success == false) {
                HashMap<String, String> errMap = new HashMap<>();
                errMap.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            Log.i("InApp Purchase Manager: product %s thumbnail download success", identifier);
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

            // Decodes only the bounds; an outWidth below zero means the bytes are not an image
            // Android can decode, and the thumbnail is then stored as null.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth < 0) {
                // Seems like downloaded file is not an image and can't be decoded by Android SDK
                data = null;
            }

            if (isSmall) {
                volume.setSmallThumbnail(data);
            } else {
                volume.setLargeThumbnail(data);
            }
            if (data != null) {
                final double dataSizeKb = data.length / 1024.0;
                Log.i("InApp Purchase Manager: product %s thumbnail SAVE success. Image size: %.3f KB", identifier, dataSizeKb);
            } else
                Log.i("InApp Purchase Manager: product %s thumbnail SAVE FAILURE", identifier);

            HashMap<String, String> infoMap = new HashMap<>();
            infoMap.put("productId", productId);
            infoMap.put("item", item);
            reportProductSuccess(infoMap);
        };

        /**
         * Handles the finished info plist: it builds one numbered text line per puzzle and the
         * puzzle count, mean difficulty and mean cell count over the puzzles usable on this
         * device.
         */
        private GenURLConnection.OnDownloadCompleteListener infoDownloadCompleteListener = (String identifier, boolean success, byte[] data) -> {

            String[] identifierParts = identifier.split("#");
            String productId = identifierParts[0];
            String item = identifierParts[1];

            HashMap<String, GenURLConnection> map = activeConnections.get(productId);
            map.remove(item);

            if (success == false) {
                HashMap<String, String> errMap = new HashMap<>();
                errMap.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            Log.i("InApp Purchase Manager: product %s info download success", identifier);
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

            if (volume == null) {
                HashMap<String, String> errMap = new HashMap<>();
                errMap.put("error", "Volume not found");
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            NSDictionary rootDict;
            try {
                rootDict = (NSDictionary) PropertyListParser.parse(data);
            } catch (Exception e) {
                HashMap<String, String> errMap = new HashMap<>();
                errMap.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            final TypedArray difficulties = GenericApplication.getAppResources().obtainTypedArray(R.array.difficulties);
            final boolean tabletDevice = GenAppUtils.isDeviceTablet();
            String info = "";
            int puzzleNumber = 1, availableCount = 0;
            float difficultySum = 0, cellsSum = 0;
            NSArray puzzleArray = (NSArray) rootDict.objectForKey(CAT_SECTION_PUZZLES);
            for (NSObject pitem : puzzleArray.getArray()) {
                NSDictionary itemDict = (NSDictionary) pitem;

                // A puzzle marked "iPad only" inside a volume that is not itself tablet-only is a
                // tablet bonus: it is listed with a bonus note but counts in the statistics only
                // on tablets.
                boolean tabletOnly = false, tabletBonus = false;
                if (itemDict.objectForKey(CAT_ITEM_IPAD_ONLY) != null) {
                    tabletOnly = ((NSNumber) itemDict.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();
                    tabletBonus = tabletOnly && (volume.getTabletOnly() == false);
                }

                String size = "", difficulty = "", variant = "";
                NSNumber diffNs = ((NSNumber) itemDict.objectForKey(CAT_ITEM_DIFFICULTY));
                // A missing Difficulty becomes 0, which is also the index used in the difficulties
                // string array.
                int diffVal = (diffNs != null) ? diffNs.intValue() : 0;

                size = itemDict.objectForKey(CAT_ITEM_SIZE).toString();
                // Size "6x5" gives 30 cells, "9" gives 9, and an empty Size 0.
                float cells = 1;
                for (String side : size.split("x")) {
                    cells *= side.isEmpty() ? 0 : Float.parseFloat(side);
                }
                // Boolean resources pick how a line reads: Multi-Sudoku formats the size,
                // Dot-a-Pix shows single- or multi-line style and a numeric size, and any other
                // app shows the raw size with the difficulty name.
                if (GenericApplication.getAppContext().getResources().getBoolean(R.bool.isMultiSudoku) == true) {
                    size = itemDict.objectForKey(CAT_ITEM_SIZE).toString();
                    size = GenericApplication.getAppContext().getString(R.string.SudPuzzleInfoSizeShortFmt, size);
                    difficulty = difficulties.getString(diffVal);
                } else if( GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix) == true ) {
                    variant = itemDict.objectForKey(CAT_ITEM_VARIANT).toString();
                    boolean triple = false;
                    // Triple style applies when Variant is "3" or any dot-separated part of Model
                    // is "3", e.g. Model "1.3"; Model "13" is not triple.
                    if ((variant != null) && variant.equals("3")) {
                        triple = true;
                    } else {
                        String modelStr = itemDict.objectForKey(CAT_ITEM_MODEL).toString();
                        if (modelStr.length() > 0) {
                            String[] modelArr = modelStr.split("\\.");
                            if (modelArr.length > 0) {
                                for (int idx = 0; idx < modelArr.length; ++idx) {
                                    if (modelArr[idx].equals("3")) {
                                        triple = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    difficulty = GenericApplication.getAppContext().getString(triple ? R.string.DapPuzzleMultiLine : R.string.DapPuzzleSingleLine);

                    int sz = 0;
                    size = itemDict.objectForKey(CAT_ITEM_SIZE).toString();
                    if ((size != null) && (size.length() > 0)) {
                        sz = Integer.parseInt(size);
                    }
                    // Only a positive integer size is formatted, e.g. "15" goes through
                    // DapPuzzleInfoSizeFmtShort, while "0" or an empty size stays as it is.
                    if (sz > 0) {
                        size = String.format(Locale.ROOT, "%d", sz);
                        size = GenericApplication.getAppContext().getString(R.string.DapPuzzleInfoSizeFmtShort, size);
                    }
                } else {
                    difficulty = difficulties.getString(diffVal);
                }

                String difference = tabletBonus ? GenericApplication.getAppContext().getString(R.string.GenVolumeInfoPuzzleEntryTabletBonus) : "";
                // Each line is the number, two spaces, size, difficulty and bonus note separated
                // by single spaces, e.g. "3.  9 <difficulty> " followed by a newline.
                String line = String.format("%d.  %s %s %s\n", puzzleNumber++, (size != null) ? size : "", difficulty, difference);
                info += line;
                if ((tabletDevice == true) || (tabletBonus == false)) {
                    ++availableCount;
                    difficultySum += diffVal;
                    cellsSum += cells;
                }
            }
            // The TypedArray is recycled once the loop no longer needs the difficulty strings.
            difficulties.recycle();

            volume.setPuzzlesInfo(info);
            volume.setInfoPuzzlesCount(availableCount);
            // Example: two usable puzzles with difficulties 1 and 3 and sizes "6x5" and "9" give
            // means 2 and (30 + 9) / 2 = 19.5; with none usable both are 0, which avoids a
            // division by zero.
            volume.setInfoPuzzlesMeans(availableCount == 0 ? 0 : difficultySum / availableCount, availableCount == 0 ? 0 : cellsSum / availableCount);

            Log.i("----------------");
            Log.i(" Update Volume: %s", volume.getVolumeId());
            Log.i(" volume info: %s", volume.getInfo());
            Log.i(" puzzlesInfo: %s", volume.getPuzzlesInfo());
            Log.i("----------------");

            HashMap<String, String> infoMap = new HashMap<>();
            infoMap.put("productId", productId);
            infoMap.put("item", item);
            reportProductSuccess(infoMap);
        };

        /**
         * Handles the finished puzzle list of a purchased or free volume, replacing its puzzles
         * and recalculating progress; on a parse failure the previous list is put back.
         */
        private GenURLConnection.OnDownloadCompleteListener puzzlesDownloadCompleteListener = (String identifier, boolean success, byte[] data) -> {

            String[] identifierParts = identifier.split("#");
            String productId = identifierParts[0];
            String item = identifierParts[1];

            HashMap<String, GenURLConnection> map = activeConnections.get(productId);
            map.remove(item);

            if (success == false) {
                HashMap<String, String> errMap = new HashMap<String, String>();
                errMap.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                activeConnections.remove(identifier);
                return;
            }

            Log.i("InApp Purchase Manager: product %s puzzles download success", identifier);
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
            if (volume == null) {
                HashMap<String, String> errMap = new HashMap<String, String>();
                errMap.put("error", "Volume not found");
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            ByteArrayInputStream input = null;
            try {
                // The ByteArrayInputStream constructor throws on null data, so the catch turns
                // missing data into an error report.
                input = new ByteArrayInputStream(data);
            } catch (Exception e) {
                HashMap<String, String> errMap = new HashMap<String, String>();
                errMap.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            ArrayList<GenVolumesManager.Puzzle> puzzles = volume.getPuzzles();
            try {
                GenInAppPurchaseManager.volumeParser(input, volume);
                volume.calculateProgress();
            } catch (Exception e) {
                volume.setPuzzles(puzzles);
                HashMap<String, String> errMap = new HashMap<String, String>();
                errMap.put("error", PRODUCT_DOWNLOAD_ERROR_MESSAGE);
                errMap.put("productId", productId);
                errMap.put("item", item);
                reportProductError(errMap);
                return;
            }

            HashMap<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("productId", productId);
            infoMap.put("item", item);
            reportProductSuccess(infoMap);
        };

        public ProductWorker() {
        }

        /**
         * Cancels every connection of every product and posts one "Operation was cancelled"
         * failure per product, then forgets all products.
         */
        public void cancel() {
            for (final String productId : activeConnections.keySet()) {
                HashMap<String, GenURLConnection> map = activeConnections.get(productId);
                for (GenURLConnection connection : map.values()) {
                    connection.cancel(true);
                }

                HashMap<String, String> infoMap = new HashMap<String, String>();
                infoMap.put("error", "Operation was cancelled");
                infoMap.put("productId", productId);
                GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateFailure", this, infoMap);
            }

            activeConnections.clear();
            successState.clear();
        }

        public boolean isWorking() {
            return (activeConnections.size() > 0);
        }

        public boolean isWorkingOnProduct(String productId) {
            return activeConnections.containsKey(productId);
        }

        /**
         * An already running product is skipped. missingInfo is true when synchronizing or when
         * the volume's date is older than the catalog's. Thumbnails and info are fetched when they
         * have a URL and are absent or outdated; puzzles only when the volume is purchased or
         * free, allowed on this device, outdated, and has available puzzles (synchronize overrides
         * the URL and count checks). Example: a volume with both thumbnails and info present,
         * dated like the catalog and not synchronized starts nothing, and then posts no
         * notification at all.
         */
        public void work(String productId, boolean synchronize) {
            GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);

            if (isWorkingOnProduct(productId) == true) {
                return;
            }

            HashMap<String, GenURLConnection> map = new HashMap<String, GenURLConnection>();
            // Starts out true; any item failure flips it to false in reportProductError.
            successState.put(productId, true);

            boolean tabletOnly = volume.getTabletOnly();
            boolean missingInfo = synchronize || (volume.getDate().before(volume.getCatalogDate()));

            boolean smallNeedsSync   = synchronize || (volume.getSmallUrl() != null);
            boolean largeNeedsSync   = synchronize || (volume.getLargeUrl() != null);
            boolean infoNeedsSync    = synchronize || (volume.getInfoUrl() != null);
            boolean puzzlesNeedSync  = synchronize || (volume.getAvailablePuzzlesCount() > 0);

            String identifier;
            GenURLConnection connection;

            //load small icon
            if ( (smallNeedsSync == true) && (volume.hasSmallThumbnail() == false || missingInfo == true) ) {
                String urlStr = volume.getSmallUrl();
                identifier = String.format("%s#%s", productId, PROD_ITEM_SMALL);
                urlStr = GenAppUtils.getFullServerURL(urlStr);
                connection = new GenURLConnection(identifier, thumbnailDownloadCompleteListener);
                connection.execute(new String[]{urlStr});

                map.put(PROD_ITEM_SMALL, connection);
            }

            //load large icon
            if ( (largeNeedsSync == true) && (volume.hasLargeThumbnail() == false || missingInfo == true) ) {
                String urlStr = volume.getLargeUrl();
                identifier = String.format("%s#%s", productId, PROD_ITEM_LARGE);
                urlStr = GenAppUtils.getFullServerURL(urlStr);
                connection = new GenURLConnection(identifier, thumbnailDownloadCompleteListener);
                connection.execute(new String[]{urlStr});

                map.put(PROD_ITEM_LARGE, connection);
            }

            //load info
            if ( (infoNeedsSync == true) && ((volume.getPuzzlesInfo()).length() == 0 || missingInfo == true) ) {
                String urlStr = volume.getInfoUrl();
                identifier = String.format("%s#%s", productId, PROD_ITEM_INFO);
                urlStr = GenAppUtils.getFullServerURL(urlStr);
                connection = new GenURLConnection(identifier, infoDownloadCompleteListener);
                connection.execute(new String[]{urlStr});

                map.put(PROD_ITEM_INFO, connection);
            }

            //download puzzles
            if ( (puzzlesNeedSync == true) &&
                    ((volume.getIsPurchased() == true) || (volume.getIsFree() == true)) &&
                    (tabletOnly == false || GenAppUtils.isDeviceTablet() == true) &&
                    (missingInfo == true) ) {
                String urlStr = GenAppUtils.getFullServerURL(volume.getVolumeUrl());
                identifier = String.format("%s#%s", productId, PROD_ITEM_PUZZLES);
                connection = new GenURLConnection(identifier, puzzlesDownloadCompleteListener);
                connection.execute(new String[]{urlStr});

                map.put(PROD_ITEM_PUZZLES, connection);
            }

            //wrap up
            if (map.size() > 0) {
                activeConnections.put(productId, map);

                HashMap<String, String> infoMap = new HashMap<String, String>();
                infoMap.put("productId", productId);
                infoMap.put("items", Arrays.toString(map.keySet().toArray()));
                GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateBegin", this, infoMap);
            }

        }

        /**
         * Called once per finished item. When the last item finishes and none failed, the volume's
         * date becomes the catalog date, marking its metadata current. The product's entries are
         * dropped once no item is left, and each item still posts its own success notification.
         */
        private void reportProductSuccess(HashMap<String, String> map) {
            String productId = map.get("productId");
            HashMap<String, GenURLConnection> urlMap = activeConnections.get(productId);

            boolean success = ((urlMap.size() == 0) && (successState.get(productId) == true));
            if (success == true) {
                GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                if (volume.getCatalogDate() != null) {
                    volume.setDate(volume.getCatalogDate());
                }
            }

            if (urlMap.size() == 0) {
                activeConnections.remove(productId);
                successState.remove(productId);
            }

            GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateSuccess", this, map);
        }

        /**
         * With no item still running the product is forgotten; otherwise it is only marked failed,
         * so the success of the last item will not stamp the catalog date. Failures without a
         * product id, as from a timeout, look up and remove the null key.
         */
        public void reportProductError(HashMap<String, String> map) {
            String productId = map.get("productId");
            HashMap<String, GenURLConnection> urlMap = activeConnections.get(productId);

            if ((urlMap == null) || (urlMap.size() == 0)) {
                activeConnections.remove(productId);
                successState.remove(productId);
            } else {
                successState.put(productId, false);
            }

            GenNotificationCenter.getSharedCenter().postNotification("systemProductUpdateFailure", this, map);
        }

    }

    /**
     * Runs one catalog job at a time, counted as running while timeoutTimer runs. The flags
     * downloadingCatalog, downloadingVolumes and restoringPurchases mark phases for progress. The
     * job completes in reportCatalogSuccess only after the SKU details and, when restoring, the
     * owned purchases have both arrived. appStorePurchases keeps entries between runs, with later
     * purchases replacing earlier ones for the same product id.
     */
    private class CatalogWorker {
        private HashMap<String, NSDictionary> catalog = null;
        private HashMap<String, Purchase> appStorePurchases = new HashMap<>();
        private List<SkuDetails> appStoreProducts = null;

        private boolean restorePurchases, isCancelled;
        private String syncronizingProductId;
        private boolean downloadingCatalog, downloadingVolumes, restoringPurchases;
        private boolean restoreSuccess, syncronizeVolumes, syncBonusSuccess;
        private HashMap<String, GenURLConnection> activeConnections = new HashMap<String, GenURLConnection>();

        /**
         * On timeout all connections are cancelled and a catalog error naming the timer is
         * reported.
         */
        private TimeoutTimer timeoutTimer = new TimeoutTimer(() -> {
            cancel();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("error", CATALOG_ERROR_MESSAGE);
            map.put("error info", "TimeoutTimer fired");
            reportCatalogError(map);
        });

        public CatalogWorker() {
        }

        public boolean isWorking() {
            return timeoutTimer.isRunning();
        }

        /**
         * isCancelled makes getCatalogUpdateState report kCancelled until the next job resets it.
         */
        public void cancel() {
            for (GenURLConnection connection : activeConnections.values()) {
                connection.cancel(true);
            }
            activeConnections.clear();
            timeoutTimer.clear();
            isCancelled = true;
        }

        private void reportCatalogProgress(float updateProgress, CatalogUpdateState state) {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("progress", Float.valueOf(updateProgress));
            map.put("state", state);
            // The map carries a Float progress and the CatalogUpdateState, unlike the String maps
            // of the other notifications.
            GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateProgress", this, map);
        }

        /**
         * Starts a catalog job: resets the per-job flags, then fetches the catalog plist and the
         * bonus list in parallel. A second call while a job runs posts a failure directly, without
         * changing nextDownload.
         */
        private void work(boolean synchronize, boolean restore, String productId, int delayNanoseconds) {
            if (isWorking() == true) {
                Log.d("InApp Purchase Manager: Catalog Worker already working. Failing action");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", CATALOG_ERROR_MESSAGE);
                GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", this, map);
                return;
            }

            Log.d("InApp Purchase Manager: Started new catalog download");

            timeoutTimer.reset();

            restorePurchases = restore;
            syncronizeVolumes = synchronize;
            syncronizingProductId = productId;
            restoreSuccess = isCancelled = false;
            downloadingCatalog = downloadingVolumes = restoringPurchases = false;

            // All phase flags were just cleared, so this first progress report is 0.
            reportCatalogProgress(getCatalogUpdateProgress(), CatalogUpdateState.kDownloadCatalog);

            String urlStr = GenAppUtils.getCatalogURL();
            Log.i("InApp Purchase Manager: Catalog URL: %s", urlStr);
            if ((urlStr == null) || (urlStr.isEmpty())) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error", CATALOG_ERROR_MESSAGE);
                map.put("error info", "Catalog url is empty or null (work)");
                reportCatalogError(map);

                // Set after reportCatalogError, which had pushed the next try an hour out, so a
                // missing URL keeps the download due at once.
                nextDownload = new java.util.Date().getTime();
                return;
            }

            // Connection failures and parse or processing errors of the catalog are all reported
            // as catalog errors; the connection entry is removed in every case.
            GenURLConnection connection = new GenURLConnection("Catalog", (key, success, data) -> {
                NSDictionary rootDict;

                if (success == false) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("error", CATALOG_ERROR_MESSAGE);
                    map.put("error info", "Catalog url connection failure");
                    reportCatalogError(map);
                } else {
                    try {
                        rootDict = (NSDictionary) PropertyListParser.parse(data);
                        processCatalog(rootDict);
                    } catch (Exception e) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("error", CATALOG_ERROR_MESSAGE);
                        map.put("error info", "Catalog url connection - data parse exception: " + e.getLocalizedMessage());
                        reportCatalogError(map);
                    }
                }
                activeConnections.remove(key);
            });
            connection.execute(new String[]{urlStr});
            activeConnections.put("Catalog", connection);
            // Marked only after the fetch is started, which brings later progress reports to 0.1.
            downloadingCatalog = true;

            //sync bonus volume
            String urlBonusStr = GenAppUtils.getFullServerURL(String.format("bonuspuzzles.aspx?app=%s", GenAppUtils.getFamilyName()));
            String bonusSyncId = GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId() + "-sync";
            // Decides the bonus volume's update date from the server list. An empty local volume
            // with listed ids, or any listed id missing from the volume, gives the epoch-0 marker;
            // otherwise a non-empty next-update string is parsed as UTC. A date is stored only
            // when one was found. syncBonusSuccess later picks the 24-hour or 1-hour recheck
            // interval.
            connection = new GenURLConnection(bonusSyncId, (key, success, data) -> {
                if (success == false) {
                    syncBonusSuccess = false;
                } else {
                    try {
                        ByteArrayInputStream input = new ByteArrayInputStream(data);

                        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
                        GenXmlParser.PuzzleIdsData parser = GenXmlParser.getSharedParser().puzzleIdsParser(input);

                        ArrayList<String> puzzleIds = parser.getVolumePuzzleId();
                        Date updatedDate = null;
                        if (volume.getPuzzles().size() == 0) {
                            if (puzzleIds.size() > 0) {
                                updatedDate = new java.util.Date(0);
                            }
                        }
                        String nextUpdate = parser.nextUpdateDate();

                        if (updatedDate == null) {
                            for (int i = 0; (i < puzzleIds.size()) && (updatedDate == null); ++i) {
                                String puzzleId = puzzleIds.get(i);
                                int idx = volume.getPuzzleIndexWithId(puzzleId);
                                if (idx < 0) {
                                    updatedDate = new java.util.Date(0);
                                }
                            }
                        }

                        if ((updatedDate == null) && (nextUpdate.isEmpty() == false)) {
                            try {
                                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                                simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                updatedDate = simpleFormat.parse(nextUpdate);
                            } catch (Exception ex) {
                                Log.w("Catalog Worker failed to parse next update date of downloaded volume. Error: %s", ex.getMessage());
                            }
                        }

                        if(updatedDate != null ) {
                            volume.setUpdateDate(updatedDate);
                        }

                        syncBonusSuccess = true;
                    } catch (Exception e) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("error", CATALOG_ERROR_MESSAGE);
                        map.put("error info", "Bonus url connection - data parse exception: " + e.getLocalizedMessage());
                        reportCatalogError(map);
                    }
                }
                activeConnections.remove(key);
            });
            connection.execute(new String[]{urlBonusStr});
            activeConnections.put(bonusSyncId, connection);
        }

        /**
         * Turns the downloaded catalog into catalog, a map from lower-cased product id to its
         * entry with Index rewritten to sorted position, then queries SKU details for all ids and,
         * when restoring, the owned purchases. Both answers arrive later on the main handler.
         */
        protected void processCatalog(NSDictionary rootDic) {

            reportCatalogProgress(getCatalogUpdateProgress(), CatalogUpdateState.kDownloadCatalog);
            Log.i("InApp Purchase Manager: Catalog download success");
            timeoutTimer.reset();

            HashMap<String, NSDictionary> catalogMap = new HashMap<>();
            ArrayList<String> productIds = new ArrayList<>();
            NSArray arrayVolumes = (NSArray) Objects.requireNonNull(rootDic.get(CAT_SECTION_VOLUMES));
            NSObject[] sortedVolumes = arrayVolumes.getArray();

            // Entries without Index sort before indexed ones, and indexed ones sort by Index.
            // Without any Index, the number after the last '.' of the product id decides: numbers
            // of 1000 or more come first, then ascending, e.g. suffixes 5, 1200, 12 sort as 1200,
            // 5, 12. A non-numeric suffix throws, and the catalog callback reports it as a parse
            // error.
            Arrays.sort(sortedVolumes,
                    (object1, object2) -> {
                        NSDictionary itemDic1 = (NSDictionary) object1;
                        NSNumber value1 = (NSNumber) itemDic1.objectForKey(CAT_ITEM_INDEX);
                        NSDictionary itemDic2 = (NSDictionary) object2;
                        NSNumber value2 = (NSNumber) itemDic2.objectForKey(CAT_ITEM_INDEX);

                        if ((value1 != null) && (value2 == null)) {
                            return 1;
                        }
                        if ((value1 == null) && (value2 != null)) {
                            return -1;
                        }

                        if ((value1 != null) && (value2 != null))
                            return value1.compareTo(value2);

                        String productId1 = itemDic1.objectForKey(CAT_ITEM_PRODUCT_ID).toString();
                        String productId2 = itemDic2.objectForKey(CAT_ITEM_PRODUCT_ID).toString();

                        Integer id1 = Integer.valueOf( productId1.substring(productId1.lastIndexOf(".") + 1) );
                        Integer id2 = Integer.valueOf( productId2.substring(productId2.lastIndexOf(".") + 1) );

                        if ((id1 >= 1000) && (id2 < 1000)) {
                            return -1;
                        }
                        if ((id1 < 1000) && (id2 >= 1000)) {
                            return 1;
                        }

                        return id1.compareTo(id2);
                    });

            int index = 0;
            for (Object object : sortedVolumes) {
                NSDictionary itemDic = (NSDictionary) object;

                String productId = itemDic.objectForKey(CAT_ITEM_PRODUCT_ID).toString();
                productId = productId.toLowerCase(Locale.ROOT);
                catalogMap.put(productId, itemDic);

                // The stored Index is the sorted position 0, 1, 2 and so on, which
                // updateDownloadedData passes to family.updateVolume.
                itemDic.put(CAT_ITEM_INDEX, index++);
                productIds.add(productId);
            }
            catalog = catalogMap;

            // A null list marks the SKU answer as outstanding, which getCatalogUpdateState and
            // reportCatalogSuccess both check.
            appStoreProducts = null;
            // Paused while the billing queries run; the job stays marked as working because pause
            // keeps timeoutStart above zero.
            timeoutTimer.pause();

            if (isReady()) {
                SkuDetailsParams.Builder querySkuBuilder = SkuDetailsParams.newBuilder();
                querySkuBuilder.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(querySkuBuilder.build(),
                        (billingResult, skuDetailsList) -> {
                            defaultHandler.post(() -> {
                                final int responseCode = billingResult.getResponseCode();

                                // An empty SKU list is treated like a failed query.
                                if ( (responseCode == BillingClient.BillingResponseCode.OK) &&
                                        (skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                                    processProductsData(skuDetailsList);
                                } else {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("error", CATALOG_ERROR_MESSAGE);
                                    String message = String.format(Locale.getDefault(),
                                            "querySkuDetailsAsync error code: %d --> %s",
                                            responseCode, billingResult.getDebugMessage());
                                    map.put("error info", message);
                                    reportCatalogError(map);
                                }
                            });
                        });
            } else {
                startBillingClient();

                HashMap<String, String> map = new HashMap<>();
                map.put("error", CATALOG_ERROR_MESSAGE);
                map.put("error info", "querySkuDetailsAsync Billing client is not ready");
                reportCatalogError(map);
            }

            // Set after the query is issued; its answer is posted to the main handler and so is
            // handled only after this method returns.
            downloadingVolumes = true;

            // A failed restore leaves restoreSuccess false, so a later SKU answer cannot complete
            // the job through reportCatalogSuccess.
            if (restorePurchases == true) {
                if (isReady()) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                            (billingResult, list) -> defaultHandler.post(() -> {
                                final int responseCode = billingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    processRestoreData(list);
                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("error", CATALOG_ERROR_MESSAGE);
                                    String message = String.format(Locale.getDefault(),
                                            "queryPurchasesAsync error code: %d --> %s",
                                            responseCode, billingResult.getDebugMessage());
                                    map.put("error info", message);
                                    reportCatalogError(map);
                                }
                            }));
                } else {
                    startBillingClient();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("error", CATALOG_ERROR_MESSAGE);
                    map.put("error info", "queryPurchasesAsync Billing client is not ready");
                    reportCatalogError(map);
                }
            }
        }

        /**
         * Stores the SKU details and tries to complete the job, which still waits for the restore
         * when one was requested.
         */
        private void processProductsData(List<SkuDetails> list) {

            if ((restorePurchases == false) || (restoreSuccess == true)) {
                timeoutTimer.resume();
            }
            // reset cancels any resumed delay and restarts the full 120-second window.
            timeoutTimer.reset();

            appStoreProducts = list;
            activeConnections.remove("products");

            reportCatalogProgress(getCatalogUpdateProgress(), CatalogUpdateState.kUpdateVolumes);
            reportCatalogSuccess();
        }

        /**
         * Records owned purchases by their first SKU, skipping those in the unspecified state,
         * then marks the restore done and tries to complete the job.
         */
        protected void processRestoreData(List<Purchase> list) {
            if (appStoreProducts != null) {
                timeoutTimer.resume();
            }
            timeoutTimer.reset();

            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    final List<String> productsIds = purchase.getSkus();
                    final String productId = productsIds.get(0);
                    appStorePurchases.put(productId, purchase);
                }
            }

            restoreSuccess = true;
            restoringPurchases = true;

            reportCatalogProgress(getCatalogUpdateProgress(), CatalogUpdateState.kRestorePurchases);
            reportCatalogSuccess();
        }

        /**
         * The catalog fetch gives 0.1 and the SKU answer adds 0.9, or 0.45 when restoring, with
         * the finished restore adding the other 0.45. Example: restoring with both answers in
         * gives 0.1 + 0.45 + 0.45 = 1.0; without restore 0.1 + 0.9 = 1.0.
         */
        private float getCatalogUpdateProgress() {
            float progress = 0.0f;

            if (downloadingCatalog == true) {
                progress = 0.1f;
            }
            if (downloadingVolumes == true) {
                progress += (appStoreProducts != null ? 1.0f : 0.0f) * (restorePurchases ? 0.45f : 0.9f);
            }
            if ((restorePurchases == true) && (restoringPurchases == true)) {
                progress += 0.45f;
            }

            return progress;
        }

        /**
         * Returns early until the SKU details and any requested restore are in; only then is the
         * timer cleared, the data merged and the flags reset.
         */
        private void reportCatalogSuccess() {

            if (appStoreProducts == null) {
                return;
            }
            if ((restorePurchases == true) && (restoreSuccess == false)) {
                return;
            }

            timeoutTimer.clear();
            updateDownloadedData();

            restorePurchases = false;
            syncronizeVolumes = false;
            // Assigned after updateDownloadedData has posted the catalog-updated notification, so
            // this interval, chosen by the bonus sync result, is the value left afterwards.
            nextDownload = new java.util.Date().getTime() + (syncBonusSuccess ? SUCCESS_RECHECK_TIME : FAILURE_RECHECK_TIME);
        }

        /**
         * Clears the timer and sets the next try one hour out; the posted failure also reaches
         * CatalogUpdateFailure, which sets nextDownload again by network state.
         */
        public void reportCatalogError(HashMap<String, String> map) {
            timeoutTimer.clear();
            GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdateFailure", this, map);
            restorePurchases = false;
            syncronizeVolumes = false;
            nextDownload = new java.util.Date().getTime() + FAILURE_RECHECK_TIME;
        }

        /**
         * In synchronize mode each SKU that has a catalog entry creates or updates a volume: name,
         * description, price (empty when free), URLs, catalog date, tablet flag and sorted
         * position. Otherwise it only counts SKUs with no local volume, split into normal and
         * tablet-only. When restoring it then updates purchase flags on every family volume.
         */
        private void updateDownloadedData() {
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
            GenAppUtils.getDeviceType();

            int moreVolumesCount = 0, moreTabletOnlyCount = 0;
            if (syncronizeVolumes == true) {
                for (SkuDetails details : appStoreProducts) {
                    String productId = details.getSku();
                    String price = details.getPrice();
                    String title = details.getTitle();
                    String description = details.getDescription();
                    NSDictionary rootDict = catalog.get(productId);

                    GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
                    if (rootDict != null) {
                        boolean free = false, tabletOnly = false;
                        if (rootDict.objectForKey(CAT_ITEM_FREE) != null) {
                            free = ((NSNumber) rootDict.objectForKey(CAT_ITEM_FREE)).boolValue();
                        }
                        if (rootDict.objectForKey(CAT_ITEM_IPAD_ONLY) != null) {
                            tabletOnly = ((NSNumber) rootDict.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();
                        }

                        if (free == true) {
                            price = "";
                        }

                        Date catalogDate = ((NSDate) rootDict.objectForKey(CAT_ITEM_DATE)).getDate();
                        if (volume == null) {
                            volume = GenVolumesManager.getSharedManager().newVolume(productId);
                        }

                        String valueStr = title;
                        // The name falls back from the Play title to the catalog's Product Name to
                        // empty. Example: "Volume 3 - Easy (Set)" is cut at " (" and gives "Volume
                        // 3" and "Easy" on two lines.
                        if ((valueStr == null) && (rootDict.objectForKey(CAT_ITEM_PRODUCT_NAME) != null)) {
                            valueStr = rootDict.objectForKey(CAT_ITEM_PRODUCT_NAME).toString();
                        }
                        if (valueStr == null) {
                            valueStr = "";
                        }
                        if (valueStr.indexOf(" (") >= 0) {
                            valueStr = valueStr.substring(0, valueStr.indexOf(" ("));
                        }
                        valueStr = valueStr.replace(" - ", "\n");
                        volume.setName(valueStr);

                        valueStr = description;
                        if (valueStr == null) {
                            valueStr = "";
                        }
                        volume.setInfo(valueStr);

                        if (price == null) {
                            price = "";
                        }
                        volume.setPrice(price);

                        volume.setVolumeUrl(rootDict.objectForKey(CAT_ITEM_URL).toString());
                        volume.setInfoUrl(rootDict.objectForKey(CAT_ITEM_VOLUME_INFO).toString());

                        NSArray iconsArray = (NSArray) rootDict.objectForKey(CAT_ITEM_ICONS);
                        if (iconsArray.count() > 0)
                            volume.setSmallUrl(iconsArray.objectAtIndex(0).toString());
                        if (iconsArray.count() > 1)
                            volume.setLargeUrl(iconsArray.objectAtIndex(1).toString());

                        if (catalogDate != null) {
                            volume.setCatalogDate(catalogDate);
                        }

                        volume.setTabletOnly(tabletOnly);
                        int index = Integer.parseInt(rootDict.objectForKey(CAT_ITEM_INDEX).toString());
                        family.updateVolume(volume, index);
                    }
                }
            } else {
                for (SkuDetails details : appStoreProducts) {
                    String productId = details.getSku();
                    NSDictionary catDict = catalog.get(productId);
                    GenVolumesManager.Volume volume = family.getVolumeWithId(productId);

                    boolean tabletOnly = false;
                    if (catDict.objectForKey(CAT_ITEM_IPAD_ONLY) != null) {
                        tabletOnly = ((NSNumber) catDict.objectForKey(CAT_ITEM_IPAD_ONLY)).boolValue();
                    }
                    if (volume == null) {
                        if (tabletOnly == false) {
                            ++moreVolumesCount;
                        } else {
                            ++moreTabletOnlyCount;
                        }
                    }

                }
            }
            // The counts are stored only when the job is not tied to a single product; outside
            // synchronize mode both counts are 0.
            if (syncronizingProductId == null) {
                family.setMoreVolumesCount(moreVolumesCount, moreTabletOnlyCount);
            }

            if (restorePurchases == true) {
                for (GenVolumesManager.Volume volume : family.getVolumes()) {
                    Purchase purchase = appStorePurchases.get(volume.getVolumeId());

                    // Owned products get their purchased and pending flags from the purchase
                    // state. A non-free volume with no purchase loses its puzzles and both flags,
                    // so a restore can revoke what is no longer owned.
                    if (purchase != null) {
                        final int purchaseState = purchase.getPurchaseState();
                        volume.setIsPurchased(purchaseState == Purchase.PurchaseState.PURCHASED);
                        volume.setIsPending(purchaseState == Purchase.PurchaseState.PENDING);
                    } else if (volume.getIsFree() == false) {
                        volume.setPuzzles(null);
                        volume.setIsPurchased(false);
                        volume.setIsPending(false);
                    }
                }
            }

            GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", this, null);

            // Volume lists are announced as changed only when volumes were merged.
            if (syncronizeVolumes == true) {
                GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
            }
        }

        boolean isRestorePurchases() {
            return restorePurchases;
        }

        boolean isSyncronizeVolumes() {
            return this.syncronizeVolumes;
        }
    }

    /**
     * On any catalog-updated notification the next catalog check is set 24 hours ahead.
     */
    private final class CatalogUpdateSuccess implements GenNotificationCenter.Observer {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            nextDownload = (new java.util.Date()).getTime() + SUCCESS_RECHECK_TIME;
        }
    }

    private final class CatalogUpdateFailure implements GenNotificationCenter.Observer {
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            // While the network monitor reports no connection the download stays due at once, so
            // the next performTimedActions retries; any other failure waits an hour.
            if ( (GenNetworkManager.getSharedManager().isMonitoring() == true) &&
                    (GenNetworkManager.getSharedManager().isReachable() == false) ) {
                nextDownload = (new java.util.Date()).getTime();
            } else {
                nextDownload = (new java.util.Date()).getTime() + FAILURE_RECHECK_TIME;
            }
        }
    }

    /**
     * Stops all three workers, cancelling their connections and timers, before the billing
     * connection is ended.
     */
    private final class AppClosing implements GenNotificationCenter.Observer{
        @Override
        public void onNotification(GenNotificationCenter.Notification notification) {
            catalogWorker.cancel();
            productWorker.cancel();
            purchaseWorker.cancel();
            stopBillingClient();
        }
    }

    /**
     * Runs a one-shot timeout on the main looper. timeoutStart and timeoutDelay are nanoSecond
     * values, and a timeoutStart above zero counts as running, which also covers the paused state.
     * clear stops it, and reset starts a fresh TIMEOUT window.
     */
    private class TimeoutTimer {
        private long timeoutStart = 0, timeoutDelay = 0;
        private Handler timeoutHandler = new Handler(Looper.getMainLooper());
        private Runnable timeoutTask;

        public TimeoutTimer(Runnable timeoutTask) {
            this.timeoutTask = timeoutTask;
        }

        public void clear() {
            timeoutStart = 0;
            timeoutDelay = 0;
            timeoutHandler.removeCallbacks(timeoutTask);
        }

        public void reset() {
            clear();
            // Converts 120,000 ms to 1.2e11 ns for timeoutDelay, while postDelayed still takes the
            // millisecond value.
            timeoutDelay = TIMEOUT * 1000000L;
            timeoutStart = System.nanoTime();
            timeoutHandler.postDelayed(timeoutTask, TIMEOUT);

            Log.d("InApp Purchase Manager resetTimer: fire changed to %.2f seconds", TIMEOUT / 1000.0);
        }

        /**
         * Removes the pending task and stores the time since the last start as timeoutDelay.
         * Example: paused 30 s after reset gives a delay of 30 s, and timeoutStart moves to now,
         * so isRunning stays true.
         */
        public void pause() {
            timeoutHandler.removeCallbacks(timeoutTask);

            long endTime = System.nanoTime();
            timeoutDelay = endTime - timeoutStart;
            timeoutStart = endTime;
        }

        /**
         * Reposts the task after timeoutDelay converted to milliseconds, e.g. 30 s later after the
         * pause above; with no stored delay it does nothing.
         */
        public void resume() {
            if (timeoutDelay > 0) {
                timeoutStart = System.nanoTime();
                timeoutHandler.postDelayed(timeoutTask, timeoutDelay / 1000000L);

                Log.d("InApp Purchase Manager resumeTimer: fire in %.2f seconds", (double) timeoutDelay / 1000000000L);
            }
        }

        public boolean isRunning() {
            return (timeoutStart > 0);
        }
    }

    /**
     * Parses a volume's XML, replaces the volume's puzzles by the parsed ids and masks, and
     * returns the next-update date string, which callers test for emptiness. A parse failure
     * throws before the volume is touched.
     */
    public static String volumeParser(InputStream input, GenVolumesManager.Volume volume) throws Exception {
        GenXmlParser parser = GenXmlParser.getSharedParser();
        GenXmlParser.VolumeData data = parser.volumeParser(input);

        ArrayList<String> puzzleIds = data.getPuzzleIds();
        ArrayList<Integer> puzzleMasks = data.getPuzzleMasks();
        String nextUpdate = data.getNextUpdateDate();

        volume.setVolumeWithPuzzlesId(puzzleIds, puzzleMasks);
        return nextUpdate;
    }

    /**
     * Returns three strings in a fixed order: total time, solved, empty.
     */
    public static ArrayList<String> saveInfoParser(String xml) throws Exception {
        GenXmlParser parser = GenXmlParser.getSharedParser();
        GenXmlParser.SaveData data = parser.saveParser(xml);

        String timeTotal = data.getTimeTotal();
        String solved = data.getSolved();
        String empty = data.getEmpty();

        ArrayList<String> list = new ArrayList<String>();
        list.add(timeTotal);
        list.add(solved);
        list.add(empty);
        return list;
    }
}
