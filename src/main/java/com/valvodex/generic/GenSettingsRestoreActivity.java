/*
 * Drives the restore screen through two runs: a purchases restore, and a progress restore. A
 * purchases restore re-syncs the in-app catalog and then downloads each volume still marked
 * missing. A progress restore fetches the cloud backup list, lets the user pick a backup, runs
 * those same two phases, and then restores the chosen backup. Phases are chained through
 * notification observers and manager callbacks, with each finished phase calling restoreAction for
 * the next one; userAction holds the whole run requested and decides where the chain stops.
 * completedWithSuccess closes a run and resets userAction to kActionNone, while sign-in and
 * permission errors open a dialog whose result re-enters through onLauncherResult.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GenSettingsRestoreActivity extends GenManageAccountsActivity {
    /**
     * Request codes passed to the result launcher; onLauncherResult branches on these same values.
     */
    private static final int REQUEST_BACKUP_SELECTION = 1;
    private static final int REQUEST_PERMISSIONS = 4;
    private static final int REQUEST_CODE_SIGN_IN = 2;
    /**
     * Ordinals double as phase counts in the progress maths: a purchases run stores
     * kActionDownloadVolumes (ordinal 2, two halves) and a backup restore stores
     * kActionRestoreProgress (ordinal 3, three thirds), so reordering the constants changes every
     * percentage shown.
     */
    private enum RestoreAction {
        kActionNone,
        kActionRestorePurchases,
        kActionDownloadVolumes,
        kActionRestoreProgress
    }

    /**
     * The whole run the user asked for, not the phase now running; kActionNone means idle and is
     * what lets a button start a new run.
     */
    private RestoreAction userAction;
    /**
     * Backup chosen in the list screen; null means the list still has to be fetched before a
     * progress restore can run.
     */
    private String selectedBackupRecordId;
    private GenProgressDialog restoreProgressDialog = null;
    /**
     * Volume ids still to download, consumed from the front one at a time as success notifications
     * arrive.
     */
    private ArrayList<String> missingVolumes;
    /**
     * Size of missingVolumes when the download phase began, kept as the denominator for the
     * download fraction.
     */
    private int missingVolumesCount;


    /**
     * Reused for the synthetic completion call with a null notification, so it must be the same
     * instance later passed to removeObserver.
     */
    private final GenNotificationCenter.Observer onProductDownloadSuccess = (notification) -> handleOnProductDownloadSuccess(notification);
    private final GenNotificationCenter.Observer onProductDownloadFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification aNotification) {
            // Both download observers are dropped before reporting, so a late success notification
            // cannot resume the chain after the error alert.
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadFailure);

            completedWithSuccess(GenCloudBackupManagerErrors.GeneralError, R.string.GenRestoreViewVolumesErrorMessage, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // State is reset before super.onCreate, and the layout ids for the content and action bar
        // are assigned ahead of that call.
        userAction = RestoreAction.kActionNone;
        selectedBackupRecordId = null;
        contentViewLayoutId = R.layout.activity_settings_restore_view;
        customActionBarLayoutId = R.layout.activity_settings_restore_action_bar;

        super.onCreate(savedInstanceState);

        Button button = getDelegate().findViewById(R.id.progressRestoreButton);
        // Index 2 of the relative compound drawables is the end drawable; it is tinted grey so it
        // matches the system grey color.
        Drawable drawable = button.getCompoundDrawablesRelative()[2];
        drawable.setColorFilter(getColor(R.color.system_grey1_color), PorterDuff.Mode.SRC_IN);
        ProgressBar progressBarView = getDelegate().findViewById(R.id.progressRestoreIndicatorView);
        // The spinner stays hidden except while the backup list is being fetched.
        progressBarView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getDelegate().getMenuInflater().inflate(R.menu.dlg_menu, menu);
        MenuItem item = menu.findItem(R.id.button_done);
        item.setTitle(R.string.GenButtonTitleClose);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When a caller class is recorded, Close returns to it with CLEAR_TOP, dropping every
        // activity stacked above it; otherwise this screen alone finishes.
        if (GenSettingsActivity.classCaller != null) {

            Intent intent = new Intent(GenSettingsRestoreActivity.this, GenSettingsActivity.classCaller);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {

            finish();
        }

        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
        return true;
    }

    @Override
    public void onUpPressed(View view) {
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    public void restorePurchasesButtonAction(View view) {
        // Taps are ignored while a run is active, since every terminal path sets userAction back
        // to kActionNone.
        if (userAction == RestoreAction.kActionNone) {
            // The stored goal is kActionDownloadVolumes while the first phase run is purchases, so
            // after the catalog sync the chain continues into volume downloads and then stops.
            userAction = RestoreAction.kActionDownloadVolumes;
            restoreAction(RestoreAction.kActionRestorePurchases);
        }
    }

    public void restoreProgressButtonAction(View view) {
        if (userAction == RestoreAction.kActionNone) {

            // Clearing the id makes restoreAction fetch the backup list first instead of restoring
            // directly.
            selectedBackupRecordId = null;
            userAction = RestoreAction.kActionRestoreProgress;
            restoreAction(RestoreAction.kActionRestoreProgress);
        }
    }

    private void restoreAction(RestoreAction action) {
        // With no backup chosen, a progress restore only fetches the list; the restore itself runs
        // later with the selected id, after purchases and volumes.
        if (action == RestoreAction.kActionRestoreProgress && selectedBackupRecordId == null) {
            ProgressBar progressBarView = getDelegate().findViewById(R.id.progressRestoreIndicatorView);
            progressBarView.setVisibility(View.VISIBLE);
            GenCloudBackupManager.getSharedManager().retrieveBackupInformationWithProgress((message, progress) -> {
            }, (records, error) -> {

                retrievedBackups(records, error);
                GenCloudBackupManager.getSharedManager().cleanup();
            });
        } else if (action == RestoreAction.kActionRestorePurchases) {
            // The dialog is created once per run here and reused by the later phases;
            // completedWithSuccess hides it and sets it back to null.
            if (restoreProgressDialog == null) {
                restoreProgressDialog = new GenProgressDialog(this);
                restoreProgressDialog.setMax(100);
                restoreProgressDialog.setMessage(GenericApplication.getAppContext().getString(R.string.GenRestoreViewTaskRestorePurchases));
            }

            GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onRestorePurchasesSuccess);
            GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onRestorePurchasesFailure);
            GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateProgress", null, onRestorePurchasesProgress);
            // Results arrive only through the three observers registered just above, so they must
            // be added before the sync starts.
            GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(true);
        } else if (action == RestoreAction.kActionDownloadVolumes) {
            GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null, onProductDownloadSuccess);
            GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadFailure", null, onProductDownloadFailure);
            List<GenVolumesManager.Volume> volumes = GenVolumesManager.getSharedManager().getFamily().getVolumes();
            // The missing list is rebuilt from the family's volumes each time this phase starts;
            // with no missing volume the phase finishes at once through downloadNextMissingVolume.
            missingVolumes = new ArrayList<>();
            for (GenVolumesManager.Volume volume : volumes) {
                if (volume.getIsMissing()) {
                    missingVolumes.add(volume.getVolumeId());
                }
            }
            missingVolumesCount = missingVolumes.size();
            downloadNextMissingVolume();
        } else if (action == RestoreAction.kActionRestoreProgress) {
            GenCloudBackupManager.getSharedManager().restoreBackupWithProgress(selectedBackupRecordId, (message, progress) -> {
                if (restoreProgressDialog != null) {
                    restoreProgressDialog.setMessage(message);
                    // The backup restore fills the last third of the bar: progress 0.5 gives
                    // (0.667 + 0.5 × 0.333) × 100 ≈ 83.
                    restoreProgressDialog.setProgress((int) ((0.667f + progress * 0.333f) * 100));
                    if (!restoreProgressDialog.isShowing()) {
                        restoreProgressDialog.show();
                    }
                }
            }, (GenCloudBackupManagerErrors error) -> {
                completedWithSuccess(error, R.string.GenRestoreViewProgressErrorMessage, R.string.GenRestoreViewProgressSuccessMessage);
            });
        } else {
            completedWithSuccess(GenCloudBackupManagerErrors.InternalError, R.string.GenRestoreViewProgressErrorMessage, 0);
        }
    }

    /**
     * An empty list short-circuits to the completion handler with a null notification, the same
     * path a final download success takes.
     */
    private void downloadNextMissingVolume() {
        if (missingVolumes.size() == 0) {
            handleOnProductDownloadSuccess(null);
            return;
        }

        // Only the head of the list is requested; the next request is made when its success
        // notification removes that id.
        GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(missingVolumes.get(0), this);
    }

    private void handleOnProductDownloadSuccess(GenNotificationCenter.Notification notification) {
        // Notifications that arrive while another screen is in front are dropped, and the chain
        // does not advance.
        if (!(GenericApplication.getCurrentActivity() instanceof GenSettingsRestoreActivity)) {
            return;
        }
        if (notification != null) {
            Map userInfo = notification.getUserInfo();
            String productId = (String) userInfo.get("productId");
            // The finished product id is removed by value from the pending list.
            missingVolumes.remove(productId);
        }
        if (missingVolumes.size() > 0) {
            String message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewTaskDownloadVolumes);
            // Fraction of volumes done: with 4 missing at start and 3 left, progress = 1 − 3/4 =
            // 0.25.
            float progress = 1.0f - (float) (missingVolumes.size()) / missingVolumesCount;
            if (restoreProgressDialog != null) {
                restoreProgressDialog.setMessage(message);
                // Downloads occupy the second slice after the purchases slice: with ordinal 3 and
                // progress 0.5, (1/3 + 0.5/3) × 100 = 50; with ordinal 2 the phase spans 50 to
                // 100.
                restoreProgressDialog.setProgress((int) ((1.0f / (userAction.ordinal()) + progress * 1.0f / (userAction.ordinal())) * 100));
                if (!restoreProgressDialog.isShowing()) {
                    restoreProgressDialog.show();
                }
            }

            downloadNextMissingVolume();
        } else {
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadFailure);

            // A purchases-only run stops here; a backup restore moves on to restoring the selected
            // backup.
            if (userAction == RestoreAction.kActionDownloadVolumes) {
                completedWithSuccess(GenCloudBackupManagerErrors.Success, 0, R.string.GenRestoreViewVolumesSuccessMessage);
            } else {
                restoreAction(RestoreAction.kActionRestoreProgress);
            }
        }

    }

    private final GenNotificationCenter.Observer onRestorePurchasesSuccess = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification aNotification) {
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesFailure);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesProgress);

            // If any volume is still missing after the sync, the RulesWereSuggested preference is
            // set to true; one such volume is enough, hence the break.
            for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
                if (volume.getIsMissing()) {
                    SharedPreferences preferences = GenericApplication.getUserDefaults();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("RulesWereSuggested", true);
                    editor.apply();
                    break;
                }
            }

            // A run whose goal is only the purchases phase completes here; any other goal
            // continues into volume downloads.
            if (userAction == RestoreAction.kActionRestorePurchases) {
                completedWithSuccess(GenCloudBackupManagerErrors.Success, 0, R.string.GenRestoreViewPurchasesSuccessMessage);
            } else {
                restoreAction(RestoreAction.kActionDownloadVolumes);
            }
        }
    };

    private final GenNotificationCenter.Observer onRestorePurchasesProgress = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification aNotification) {
            Map userInfo = aNotification.getUserInfo();
            Float progress = (Float) userInfo.get("progress");
            if (restoreProgressDialog != null && progress != null) {
                // Catalog sync fills the first slice: progress 0.6 with ordinal 2 gives 60 × 0.5 =
                // 30, and with ordinal 3 gives 20.
                restoreProgressDialog.setProgress((int) ((progress * 100) * (1f / userAction.ordinal())));
                if (!restoreProgressDialog.isShowing()) {
                    restoreProgressDialog.show();
                }
            }
        }
    };

    private final GenNotificationCenter.Observer onRestorePurchasesFailure = new GenNotificationCenter.Observer() {
        @Override
        public void onNotification(GenNotificationCenter.Notification aNotification) {
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesSuccess);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesFailure);
            GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesProgress);

            completedWithSuccess(GenCloudBackupManagerErrors.GeneralError, R.string.GenRestoreViewPurchasesErrorMessage, 0);
        }
    };

    /**
     * Ends the list fetch: on success, and only while this screen is in front, it opens the backup
     * list; any error goes to completedWithSuccess, which may instead start sign-in or the
     * permission dialog.
     */
    private void retrievedBackups(ArrayList<GenCloudBackupItem> records, GenCloudBackupManagerErrors error) {
        ProgressBar progressBarView = getDelegate().findViewById(R.id.progressRestoreIndicatorView);
        progressBarView.setVisibility(View.INVISIBLE);

        if (error == GenCloudBackupManagerErrors.Success && GenericApplication.getCurrentActivity() instanceof GenSettingsRestoreActivity) {
            Intent intent = new Intent(getApplicationContext(), GenSettingsBackupsListActivity.class);
            intent.putExtra("editMode", false);
            // The record list travels as an extra to the list screen, whose choice comes back
            // under REQUEST_BACKUP_SELECTION.
            intent.putExtra("backups", records);
            launchActivityForResult(intent, REQUEST_BACKUP_SELECTION);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
        } else {
            completedWithSuccess(error, R.string.GenRestoreViewBackupListErrorMessage, 0);
        }
    }

    @Override
    protected boolean onLauncherResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_BACKUP_SELECTION) {
            if (resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String backupId = extras.getString("backupId");
                    if (backupId != null) {
                        selectedBackupRecordId = backupId;
                        // Choosing a backup starts the chain at the purchases phase; userAction is
                        // still kActionRestoreProgress, so after volumes the chain restores this
                        // id.
                        restoreAction(RestoreAction.kActionRestorePurchases);
                    }
                }
            } else {
                // Cancelling the list returns the screen to idle so the buttons work again.
                selectedBackupRecordId = null;
                userAction = RestoreAction.kActionNone;
            }
        } else if (requestCode == REQUEST_CODE_SIGN_IN) {
            GenGoogleDriveManager.getSharedManager().handleSignInResult(intent, resultCode, signedIn -> {
                Button accountNameButton = getDelegate().findViewById(R.id.manageAccountsButton);
                // The account button shows the signed-in email when cloud backup is ready, else
                // the not-signed-in label.
                accountNameButton.setText(GenCloudBackupManager.getSharedManager().isReady() ? String.format("%s", GenCloudBackupManager.getSharedManager().userAccountEmail()) : GenericApplication.getAppContext().getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn));

                if (signedIn) {
                    selectedBackupRecordId = null;
                    userAction = RestoreAction.kActionRestoreProgress;
                    // After a successful sign-in, the progress restore starts over from fetching
                    // the backup list.
                    restoreAction(RestoreAction.kActionRestoreProgress);
                }
                updateAccountsUI();
            });
        } else if (requestCode == REQUEST_PERMISSIONS) {
            GenGoogleDriveManager.getSharedManager().handlePermissionsResult(intent, resultCode, permissionsGranted -> {
                Button accountNameButton = getDelegate().findViewById(R.id.manageAccountsButton);
                accountNameButton.setText(GenCloudBackupManager.getSharedManager().isReady() ? String.format("%s", GenCloudBackupManager.getSharedManager().userAccountEmail()) : GenericApplication.getAppContext().getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn));

                if (permissionsGranted) {
                    // Granted permissions retry the stored run goal: kActionRestoreProgress with
                    // no id fetches the list again, and with an id restores that backup.
                    restoreAction(userAction);
                } else {
                    GenCloudBackupManager.getSharedManager().cleanup();
                    selectedBackupRecordId = null;
                    userAction = RestoreAction.kActionNone;
                }
            });
        } else {
            super.onLauncherResult(requestCode, resultCode, intent);
        }
        // Every request code is reported as handled, including those passed to the superclass.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // A run that has not finished stops observing with the screen, which it would still drive.
        GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesFailure);
        GenNotificationCenter.getSharedCenter().removeObserver(onRestorePurchasesProgress);
        GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadSuccess);
        GenNotificationCenter.getSharedCenter().removeObserver(onProductDownloadFailure);
        super.onDestroy();
    }

    private void completedWithSuccess(GenCloudBackupManagerErrors error, int failureMessage, int successMessage) {
        // When another screen is in front nothing is shown and no state is reset, so userAction
        // stays set.
        if (!(GenericApplication.getCurrentActivity() instanceof GenSettingsRestoreActivity)) {
            return;
        }

        if (restoreProgressDialog != null) {
            restoreProgressDialog.hide();
            restoreProgressDialog = null;
        }
        int title = R.string.GenErrorAlertTitle;
        String message;
        // The success text is used only on Success, so callers may pass 0 as the unused message
        // id.
        if (error == GenCloudBackupManagerErrors.Success) {
            title = R.string.GenSuccessAlertTitle;
            message = GenericApplication.getAppContext().getString(successMessage);
        } else if (error == GenCloudBackupManagerErrors.NoNetwork) {
            message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewNetworkErrorMessage);
        } else if (error == GenCloudBackupManagerErrors.CloudNotReady) {
            // A cloud-not-ready error opens the account chooser instead of an alert and resets the
            // run; a successful sign-in restarts it from onLauncherResult.
            GenericActivityResultLauncher.Launcher launcher = getActivityResultLauncher(REQUEST_CODE_SIGN_IN);
            GenGoogleDriveManager.getSharedManager().displayChooseAccountsAndSignInDialogFromActivity(launcher);
            GenCloudBackupManager.getSharedManager().cleanup();
            selectedBackupRecordId = null;
            userAction = RestoreAction.kActionNone;
            return;
        } else if (error == GenCloudBackupManagerErrors.InsufficientPermissions) {
            GenericActivityResultLauncher.Launcher launcher = getActivityResultLauncher(REQUEST_PERMISSIONS);
            // The permission path returns without resetting userAction or the backup id, because
            // onLauncherResult retries with them.
            GenGoogleDriveManager.getSharedManager().displayPermissionsDialogFromActivity(launcher);
            return;
        } else if (error == GenCloudBackupManagerErrors.InternalError) {
            message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewProgressInternalErrorMessage);
        } else if (failureMessage == R.string.GenRestoreViewProgressErrorMessage) {
            // The generic restore error is a format string filled with the manager's current
            // restore step.
            message = String.format(GenericApplication.getAppContext().getString(R.string.GenRestoreViewProgressErrorMessage), GenCloudBackupManager.getSharedManager().getRestoreStep());
        } else {
            message = GenericApplication.getAppContext().getString(failureMessage);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.GenButtonTitleOk, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Every path that shows an alert also cleans up the cloud manager and returns the screen
        // to idle.
        GenCloudBackupManager.getSharedManager().cleanup();
        selectedBackupRecordId = null;
        userAction = RestoreAction.kActionNone;
    }
}
