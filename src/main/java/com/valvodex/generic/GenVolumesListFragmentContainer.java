/*
 * Hosts a volumes list and, when the inflated layout has a side container, a second pane that
 * shows either the selected volume's info or its puzzle list. Selections from the list and side
 * fragments arrive in onVolumeSelected, which dispatches to actions on the shared volumes manager
 * and purchase manager. Fragment tags end in dataSourceType, so each data source type keeps its
 * own fragment instances. Between onStart and onStop the container observes the shared
 * notification center. Purchase, download and synchronize actions show a wait dialog and record
 * waitingVolumeId, so that purchase, download and metadata notifications act on the dialog only
 * when their productId matches it.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Objects;

/**
 * This class contains {@link GenVolumesListFragment} as the main view for the volumes in library. On larger screens,
 * {@link GenPuzzlesListFragment} is also inserted as side view right after this. User should be able to reset or download
 * volumes from this screen.
 */
public class GenVolumesListFragmentContainer extends GenericFragmentContainer
        implements GenVolumesListFragment.VolumesListFragmentListener,
        GenPuzzlesListFragment.PuzzlesListFragmentListener, GenVolumeInfoFragment.VolumeInfoFragmentListener {

    /**
     * Appended to every fragment tag and passed to the list fragment. Values 1 and 3 make the
     * initial dual-pane selection use Open and embed the puzzle list in the side pane; any other
     * value uses Info and switches to the library tab instead.
     */
    protected int dataSourceType = 0;
    /**
     * Product id whose purchase, download or synchronization currently holds the wait dialog.
     * Download failure, a matching download success with the dialog shown, and a finished metadata
     * update reset it to null; purchase notifications leave it set.
     */
    private String waitingVolumeId;
    /**
     * Set in onCreateView before any show* call, since showVolumePuzzles, showVolumeInfo and
     * updateConfiguration all branch on it.
     */
    private boolean multipane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_volumes_list, container, false);

        // Check if we are in dual-pane view by checking if side fragment loaded
        multipane = view.findViewById(R.id.fragment_side) != null;

        // Create fragment for volumes list
        String tag = "volumesListFragment" + dataSourceType;
        // After recreation the fragment manager restores the list fragment under the same tag, so
        // it is reused instead of being added a second time.
        GenVolumesListFragment volumesListFragment = (GenVolumesListFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (volumesListFragment == null) {
            // Add Volumes List fragment if this is first creation
            volumesListFragment = new GenVolumesListFragment();
            volumesListFragment.setListener(this);
            // When this container has arguments, the same Bundle object is handed to the child, so
            // needCheckState and dataSourceType are also written into the container's own
            // arguments.
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            args.putBoolean("needCheckState", multipane);
            args.putInt("dataSourceType", dataSourceType);
            volumesListFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main, volumesListFragment, tag)
                    .commit();
        } else {
            // A restored fragment is a new instance and does not keep the listener set on the
            // earlier one, so the listener is attached again.
            volumesListFragment.setListener(this);
        }
        if (multipane) {
            // Fills the side pane with the list's current selection right away. If no volume
            // matches the id, onVolumeSelected does nothing and the side pane stays empty.
            String volumeId = volumesListFragment.getSelectedVolumeId();
            GenVolumeSelectAction action = dataSourceType != 1 && dataSourceType != 3
                    ? GenVolumeSelectAction.Info : GenVolumeSelectAction.Open;
            onVolumeSelected(volumeId, action);
            // Weights are applied here for the starting orientation; onConfigurationChanged only
            // covers later changes.
            updateConfiguration(getResources().getConfiguration(), view);
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // requireView throws IllegalStateException if the view has not been created yet.
        updateConfiguration(newConfig, requireView());
        super.onConfigurationChanged(newConfig);
    }

    private void updateConfiguration(Configuration newConfig, View container) {
        if (multipane) {
            // Worked example: in landscape the main pane gets weight 42 and the side pane 100 - 42
            // = 58; in any other orientation both get 50. Nothing changes in single-pane layouts.
            float summaryWeight = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 42.f : 50.f;
            View v = container.findViewById(R.id.fragment_main);
            // A fresh LinearLayout.LayoutParams is built from the current params so the weight can
            // be set on it and applied with setLayoutParams.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(v.getLayoutParams());
            param.weight = summaryWeight;
            v.setLayoutParams(param);
            v = container.findViewById(R.id.fragment_side);
            param = new LinearLayout.LayoutParams(v.getLayoutParams());
            param.weight = 100.f - summaryWeight;
            v.setLayoutParams(param);
        }
    }

    @Override
    public void onStart() {
        // Each observer field registered here is removed again in onStop, so these callbacks only
        // run while the fragment is started. The same observer is registered for all three product
        // update notification names.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateBegin", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateFailure", null, onVolumeMetadataUpdate);

        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);

        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateProgress", null, onCatalogProgress);
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onCatalogFailure);
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onCatalogUpdated);

        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, onNetworkChanged);

        GenNotificationCenter.getSharedCenter().addObserver("systemProductPurchaseSuccess", null, onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onVolumeDownloadFailure);

        // Notifications are not received while stopped, so the progress hook is run once on start
        // to catch up with state changes missed in the meantime.
        onVolumesUpdateProgress();

        super.onStart();
    }

    @Override
    public void onStop() {
        // Clean
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeMetadataUpdate);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onCatalogProgress);
        GenNotificationCenter.getSharedCenter().removeObserver(onCatalogFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onCatalogUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onNetworkChanged);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumePurchaseSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumeDownloadFailure);

        super.onStop();
    }

    @Override
    public void onEmptyList() {
        // If we're showing a puzzle list and it's empty, navigate back.
        if (activity.canNavigateBack())
            activity.navigateBack();
    }

    @Override
    public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
        // Get the GenVolume.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        if (volume != null) {
            // Check which action has been requested.
            switch (action) {
                case Open:
                    // If there are no puzzles available, show volume info screen.
                    if (volume.getAvailablePuzzlesCount() == 0) {
                        showVolumeInfo(volumeId);
                    } else {
                        // There are puzzles; show puzzle list.
                        showVolumePuzzles(volumeId);
                    }
                    break;
                case Info:
                    showVolumeInfo(volumeId);
                    break;
                case Purchase:
                    purchaseVolume(volumeId);
                    break;
                case Download:
                    downloadVolume(volumeId);
                    break;
                case Synchronize:
                    synchronizeVolume(volumeId);
                    break;
                case Reset:
                    resetVolume(volumeId);
                    break;
                case Archive:
                    archiveVolume(volumeId);
                    break;
                case Unarchive:
                    unarchiveVolume(volumeId);
                    break;
                case ToggleWish:
                    toggleVolumeWish(volumeId);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }

    protected void showVolumePuzzles(String volumeId) {
        // In single-pane mode the app navigates to the puzzles destination with no arguments;
        // volumeId is not used in this branch.
        if (!multipane) {
            activity.navigateTo(R.id.navigation_library_puzzles, null);
            return;
        }

        // For data source types other than 1 and 3, dual-pane mode switches to the library tab and
        // passes the volume as selectedVolumeId instead of embedding a puzzle list.
        if (dataSourceType != 1 && dataSourceType != 3) {
            Bundle bundle = new Bundle();
            bundle.putString("selectedVolumeId", volumeId);
            activity.navigateToTab(R.id.navigation_library, bundle);
            return;
        }

        // Reuse the existing Puzzles List Fragment or create a new one
        String tag = "puzzlesListFragment" + dataSourceType;
        GenPuzzlesListFragment puzzlesListFragment = (GenPuzzlesListFragment) getSupportFragmentManager().findFragmentByTag(tag);

        // A puzzle fragment that already has a view is updated in place: its arguments get the new
        // volume id, the table reloads, and the list scrolls back to its first row.
        if (puzzlesListFragment != null && puzzlesListFragment.getView() != null) {
            // When the fragment already has arguments, requireNonNullElse returns that same
            // Bundle, so putString changes it in place; the fallback Bundle is created either way.
            Bundle args = Objects.requireNonNullElse(puzzlesListFragment.getArguments(), new Bundle());
            args.putString("selectedVolumeId", volumeId);
            puzzlesListFragment.setArguments(args);
            puzzlesListFragment.setListener(this);
            puzzlesListFragment.reloadPuzzleTable();
            ListView listView = puzzlesListFragment.requireView().findViewById(R.id.listview);
            listView.setSelectionFromTop(0, 0);
            // show makes the fragment visible again in case it was hidden.
            getSupportFragmentManager().beginTransaction().show(puzzlesListFragment).commit();
        } else {
            puzzlesListFragment = (GenPuzzlesListFragment)
                    GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null);
            // The new fragment receives this container's own arguments Bundle, so selectedVolumeId
            // is written into the container's arguments as well.
            Bundle args = Objects.requireNonNullElse(getArguments(), new Bundle());
            args.putString("selectedVolumeId", volumeId);
            puzzlesListFragment.setArguments(args);
            puzzlesListFragment.setListener(this);
            // replace removes whatever the side view held, such as a volume info fragment, before
            // adding the puzzle list.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_side_view, puzzlesListFragment, tag)
                    .commit();
        }
    }

    protected void showVolumeInfo(String volumeId) {
        // As in onCreateView, selectedVolumeId is written into the container's own arguments when
        // they exist.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        args.putString("selectedVolumeId", volumeId);

        if (!multipane) {
            activity.navigateTo(R.id.navigation_common_volume_info, args);
            return;
        }

        // Create a GenVolume Info fragment.
        String tag = "volumeInfoFragment" + dataSourceType;
        // A new info fragment is created on every call, and the replace below discards the
        // previous side fragment.
        GenVolumeInfoFragment volumeInfoFragment = new GenVolumeInfoFragment();
        volumeInfoFragment.setArguments(args);
        volumeInfoFragment.setListener(this);

        // Update volume metadata information
        GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();
        // The pending check reads the manager's current volume, while the product state refresh is
        // requested for volumeId.
        if ((currentVolume != null) && currentVolume.getIsPending()) {
            GenInAppPurchaseManager.getSharedManager().updateProductState(volumeId);
        }

        // Show the volume info in the side view.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_side_view, volumeInfoFragment, tag)
                .commit();
    }

    /**
     * Start purchase of the volume
     *
     * @param volumeId GenVolume ID
     */
    private void purchaseVolume(String volumeId) {
        // While a wait dialog is shown, any further purchase request is dropped, so
        // waitingVolumeId is not overwritten mid-operation. downloadVolume and synchronizeVolume
        // use the same guard.
        if (isShowingWaitDialog())
            return;

        showWaitDialog(R.string.GenActivityMessagePleaseWait);

        // The id is recorded before the purchase starts, so that any notification posted during
        // purchaseProduct can already be matched against it.
        waitingVolumeId = volumeId;
        GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, requireActivity());
    }

    protected void downloadVolume(String volumeId) {
        if (isShowingWaitDialog())
            return;

        // Show wait dialog
        showWaitDialog(R.string.GenActivityMessageDownloading);

        waitingVolumeId = volumeId;

        // Download the bonus volume or the missing product
        if (volumeId.equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
            // The bonus volume is downloaded through a separate call that takes no volume id.
            GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(requireActivity());
        } else {
            // Refresh the volume info when the downloaded volume is selected in the side view
            String selectedVolumeId = getMainFragment().getSelectedVolumeId();
            // In dual pane, when the volume being downloaded is the one selected in the list, its
            // info pane is rebuilt before the download starts.
            if (multipane && volumeId.equals(selectedVolumeId)) {
                showVolumeInfo(volumeId);
            }
            GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, requireActivity());
        }
    }

    protected void synchronizeVolume(String volumeId) {
        if (isShowingWaitDialog())
            return;

        // Show wait dialog
        showWaitDialog(R.string.GenActivityMessagePleaseWait);

        waitingVolumeId = volumeId;

        // Download the product again
        GenInAppPurchaseManager.getSharedManager().synchronizeProduct(waitingVolumeId);
    }

    protected void resetVolume(String volumeId) {
        // No null check here; calls arriving through onVolumeSelected have already confirmed the
        // volume exists.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
            puzzle.clear();
        }
        // Recalculate progress
        volume.calculateProgress();
        // This container's own onVolumesUpdated observer handles this notification while it is
        // started, reloading the table and action bar.
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
    }

    protected void archiveVolume(String volumeId) {
        // The model is updated even when the list fragment is absent; the fragment only mirrors
        // the change in its list.
        GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId).setArchived(true);
        GenVolumesListFragment volumesListFragment = getMainFragment();
        if (volumesListFragment != null) {
            volumesListFragment.archiveVolume(volumeId);
        }
    }

    private void unarchiveVolume(String volumeId) {
        GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId).setArchived(false);
        GenVolumesListFragment volumesListFragment = getMainFragment();
        if (volumesListFragment != null) {
            volumesListFragment.unarchiveVolume(volumeId);
        }
    }

    private void toggleVolumeWish(String volumeId) {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
        // The old value is read before it is flipped so the matching list call can be chosen: for
        // example, isWish true leads to setWish(false) and then unwishVolume.
        boolean isWish = volume.getIsWish();
        volume.setWish(!isWish);
        GenVolumesListFragment volumesListFragment = getMainFragment();
        if (volumesListFragment != null) {
            if (isWish) {
                volumesListFragment.unwishVolume(volumeId);
            } else {
                volumesListFragment.wishVolume(volumeId);
            }
        }
    }

    // GenPuzzlesListFragment.PuzzlesListFragmentListener
    @Override
    public void onPuzzleSelected(String puzzleId) {
        // The puzzle is only opened when puzzleId matches the manager's current puzzle; any other
        // id, or no current puzzle, is ignored.
        GenVolumesManager.Puzzle currentPuzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();

        // Check if puzzleId valid
        if ((currentPuzzle == null) || !currentPuzzle.getPuzzleId().equals(puzzleId)) {
            return;
        }

        Intent intent = new Intent(requireActivity(), GenericApplication.getConcreteClass(GenPuzzleActivity.class));
        startActivity(intent);
        // overridePendingTransition is called after startActivity so that the slide animations
        // apply to this transition.
        requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onSortSelected() {
    }

    @Override
    public void onFilterSelected() {
    }

    @Override
    public void onCustomActionSelected() {
    }

    /**
     * Uses the same tag as onCreateView. It returns null until the list fragment has been added,
     * and callers check for that.
     */
    protected GenVolumesListFragment getMainFragment() {
        String tag = "volumesListFragment" + this.dataSourceType;
        return (GenVolumesListFragment)
                getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Catalog progress only runs the progress hook.
     */
    private final GenNotificationCenter.Observer onCatalogProgress = notification -> onVolumesUpdateProgress();

    /**
     * The header is reloaded even when no wait dialog is shown. The error alert is skipped when
     * userInfo contains any value under "cancelled"; the dialog is hidden in both cases.
     */
    private final GenNotificationCenter.Observer onCatalogFailure = notification -> {
        GenVolumesListFragment volumesListFragment = getMainFragment();

        if (volumesListFragment != null) {
            volumesListFragment.reloadVolumesHeader();
        }
        if (isShowingWaitDialog()) {
            if (notification.getUserInfo().get("cancelled") == null) {
                // Display error message
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.GenErrorAlertTitle)
                        .setMessage((String) notification.getUserInfo().get("error"))
                        .setCancelable(false)
                        .setPositiveButton(R.string.GenButtonTitleOk, null);
                builder.create().show();
            }
            hideWaitDialog();
        }
        onVolumesUpdateProgress();
    };

    /**
     * Any shown wait dialog is hidden here without checking waitingVolumeId, which keeps its
     * value.
     */
    private final GenNotificationCenter.Observer onCatalogUpdated = notification -> {
        if (isShowingWaitDialog()) {
            hideWaitDialog();
        }
        GenVolumesListFragment volumesListFragment = getMainFragment();

        if (volumesListFragment != null) {
            volumesListFragment.reloadVolumesHeader();
            volumesListFragment.reloadVolumesTable();
        }
        onVolumesUpdateProgress();
    };

    /**
     * Empty hook that every observer and onStart call; a subclass can override it to show update
     * progress.
     */
    protected void onVolumesUpdateProgress() {
        // Empty implementation
    }

    /**
     * Reloads only the table, not the header, then refreshes the action bar.
     */
    private final GenNotificationCenter.Observer onVolumesUpdated = notification -> {
        // Reload GenVolumes table
        GenVolumesListFragment volumesListFragment = getMainFragment();
        if (volumesListFragment != null) {
            volumesListFragment.reloadVolumesTable();
        }
        refreshCustomActionBar();
    };

    /**
     * Acts only on the awaited product. Boolean.parseBoolean gives true only for "true", ignoring
     * case, and gives false for null. A pending volume hides the dialog. A volume that is not
     * pending and not cancelled shows the dialog again if it was closed. A cancelled purchase
     * hides a shown dialog. A volume that is not pending, not cancelled and already has a shown
     * dialog leaves it as it is.
     */
    private final GenNotificationCenter.Observer onVolumePurchaseSuccess = notification -> {
        String productId = (String) notification.getUserInfo().get("productId");
        if (productId.equals(waitingVolumeId)) {
            boolean cancelled = Boolean.parseBoolean((String) notification.getUserInfo().get("cancelled"));
            GenVolumesManager.Volume volume = GenVolumesManager
                    .getSharedManager()
                    .getFamily()
                    .getVolumeWithId(productId);
            if (volume.getIsPending()) {
                hideWaitDialog();
            } else if (!isShowingWaitDialog() && !cancelled) {
                // show wait dialog
                showWaitDialog(R.string.GenActivityMessagePleaseWait);
            } else if (isShowingWaitDialog() && cancelled) {
                // User canceled purchase
                hideWaitDialog();
            }
        }
    };

    private final GenNotificationCenter.Observer onVolumeDownloadSuccess = notification -> {
        String productId = (String) notification.getUserInfo().get("productId");
        // The id is cleared only when a dialog was actually hidden, so a match without a shown
        // dialog keeps waitingVolumeId.
        if (productId.equals(waitingVolumeId)) {
            // Hide wait dialog if it is shown
            if (isShowingWaitDialog()) {
                hideWaitDialog();
                waitingVolumeId = null;
            }
        }
        // Every download success, matching or not, is also handled as a catalog update, which
        // hides any remaining wait dialog and reloads the header and table.
        onCatalogUpdated.onNotification(notification);
    };

    private final GenNotificationCenter.Observer onVolumeDownloadFailure = notification -> {
        String productId = (String) notification.getUserInfo().get("productId");
        // Failures for other products, or ones arriving with no wait dialog shown, are ignored.
        if (productId.equals(waitingVolumeId) &&
                isShowingWaitDialog()) {
            // As in onCatalogFailure, the presence of a "cancelled" value suppresses the alert,
            // but the dialog is still closed and the id cleared.
            if (notification.getUserInfo().get("cancelled") == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.GenErrorAlertTitle)
                        .setMessage((String) notification.getUserInfo().get("error"))
                        .setCancelable(false)
                        .setPositiveButton(R.string.GenButtonTitleOk, null);
                builder.create().show();
            }
            hideWaitDialog();
            waitingVolumeId = null;
        }
    };

    private final GenNotificationCenter.Observer onVolumeMetadataUpdate = notification -> {
        String productId = (String) notification.getUserInfo().get("productId");
        // Processing product remote data updates
        if (isShowingWaitDialog() &&
                Objects.equals(productId, waitingVolumeId)) {
            // Once the manager is no longer downloading this product's metadata, the update is
            // treated as finished; the notification name then tells success from failure.
            if (!GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(productId)) {
                hideWaitDialog();
                waitingVolumeId = null;
                // Check if it was a fail
                if (notification.getName().equals("systemProductUpdateFailure")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    builder.setTitle(R.string.GenErrorAlertTitle)
                            .setMessage(R.string.GenVolumeDataRefreshErrorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.GenButtonTitleOk, null);
                    builder.create().show();
                }
            } else {
                // Update progress information
                updateWaitDialogProgress((int) (100.f * GenInAppPurchaseManager.getSharedManager().getProductUpdateProgress(waitingVolumeId)));
            }
        }
        // The progress hook runs for every metadata notification, whether or not it matched the
        // awaited product.
        onVolumesUpdateProgress();
    };

    /**
     * Reachability changes only run the progress hook.
     */
    private final GenNotificationCenter.Observer onNetworkChanged = notification -> onVolumesUpdateProgress();
}
