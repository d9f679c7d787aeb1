/*
 * Drives the restore screen with Robolectric through four flows: restoring store purchases,
 * restoring progress from a cloud backup, signing in first when no account is present, and
 * stopping when there is no network. Each test starts from a fresh volumes manager that reads from
 * the class-wide content server rule, and the test purchases are cleared afterwards. The flows
 * finish asynchronously, so the helpers poll with the rule's await until the closing alert or the
 * next launched screen appears. runLaunched then builds that screen, lets the test act on it and
 * passes its result back to the restore screen between pause and resume.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvodex.generic.ContentServerRule.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.google.stub.GoogleSignInStub;
import com.google.stub.SignInStubActivity;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The restore screen's flows against the stand-in server, store and cloud. */
@RunWith(RobolectricTestRunner.class)
public class GenSettingsRestoreTest {
    /**
     * Volume ids are this prefix plus a number; for example, VOL + 5 gives
     * "com.valvodex.slitherlink.vol.5".
     */
    private static final String VOL = "com.valvodex.slitherlink.vol.";
    /**
     * The save written to a puzzle before the backup, and expected back unchanged after the
     * restore.
     */
    private static final String SAVE = "<save><solution>1 1 1 1 1 1 1 1 1 1 1 1</solution></save>";
    /**
     * One server serves every test in the class; each setup only points the app at it again.
     */
    @ClassRule
    public static final ContentServerRule server = new ContentServerRule();
    private ActivityController<GenSettingsRestoreActivity> controller;
    private GenSettingsRestoreActivity restore;

    @Before
    public void open() {
        // Dropping the shared manager before the screen is built keeps volumes and purchases from
        // an earlier test out of this one.
        GenVolumesManager.shared = null;
        // This must run before buildActivity so that the screen's first requests already go to the
        // rule's server.
        server.pointApp();
        controller = Robolectric.buildActivity(GenSettingsRestoreActivity.class).setup();
        restore = controller.get();
    }

    @After
    public void clearStore() {
        // Without this, a later test would find vol.5 already bought in the store.
        BillingClient.clearPurchasesForTesting();
    }

    private static void signIn() {
        // This signs in through the stub's result path; the same address is later expected on the
        // manage accounts button.
        GoogleSignInStub.getSignedInAccountFromIntent(GenericApplication.getAppContext(), new Intent().putExtra(GoogleSignInStub.EXTRA_ACCOUNT, "player@example.com"));
    }

    /** The message of the alert that ends a flow (the progress dialog is an AlertDialog too). */
    private static String awaitAlert() throws InterruptedException {
        // The progress dialog is ruled out by type, and isShowing is required, so a dismissed
        // earlier alert cannot end the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof GenProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private ShadowActivity.IntentForResult awaitLaunch(Class<? extends Activity> target) throws InterruptedException {
        // The one-element array lets the polling lambda hand out the intent it found, because a
        // captured local must be effectively final.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(restore).getNextStartedActivityForResult()) != null);
        // The launch is matched by component class name only; extras are not checked.
        assertEquals(target.getName(), started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** Runs the screen launched for a result, with this one paused behind it, and hands its result back. */
    private <T extends Activity> void runLaunched(Class<T> target, Consumer<T> action) throws InterruptedException {
        ShadowActivity.IntentForResult started = awaitLaunch(target);
        // The restore screen is paused behind the launched one, as on a device. It is resumed only
        // after receiveResult, so the result arrives before onResume.
        controller.pause();
        T launched = Robolectric.buildActivity(target, started.intent).setup().get();
        action.accept(launched);
        shadowOf(restore).receiveResult(started.intent, shadowOf(launched).getResultCode(), shadowOf(launched).getResultIntent());
        controller.resume();
    }

    @Test
    public void restorePurchasesRestoresAndDownloadsAStorePurchase() throws Exception {
        // The store holds a purchase of vol.5. After the restore, 4 puzzles on the volume show
        // that its content was downloaded, not just marked as bought.
        BillingClient.addPurchaseForTesting(VOL + 5);
        restore.findViewById(R.id.restorePurchasesButton).performClick();
        assertEquals(restore.getString(R.string.GenRestoreViewVolumesSuccessMessage), awaitAlert());
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 5);
        assertTrue(volume.getIsPurchased());
        assertEquals(4, volume.getPuzzlesCount());
    }

    @Test
    public void restoreProgressBringsBackTheSavesOfATimedBackup() throws Exception {
        signIn();
        ((GenericApplication) GenericApplication.getAppContext()).builtinVolumes();
        GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 1).getPuzzleAtIndex(0);
        puzzle.setSaveData(SAVE);
        // With the interval left at zero, timed actions write nothing (see GenSettingsTest).
        // Setting 86400 lets this call write a backup.
        GenCloudBackupManager.getSharedManager().setAutoBackupInterval(86400L);
        GenCloudBackupManager.getSharedManager().performTimedActions();
        // The backup is written off the calling thread, so the test waits until the drive lists a
        // file.
        await(() -> !GenGoogleDriveManager.getSharedManager().getDrive().list().isEmpty());
        // Clearing the save leaves the restore something to bring back.
        puzzle.clear();

        restore.findViewById(R.id.progressRestoreButton).performClick();
        // The first row of the backup list is the backup just written.
        runLaunched(GenSettingsBackupsListActivity.class, list -> list.<ViewGroup>findViewById(R.id.settingsListLayout).getChildAt(0).performClick());
        assertEquals(restore.getString(R.string.GenRestoreViewProgressSuccessMessage), awaitAlert());
        assertEquals(SAVE, GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 1).getPuzzleAtIndex(0).getSaveData());
    }

    @Test
    public void notSignedInRunsTheSignInThenOpensTheBackupList() throws Exception {
        restore.findViewById(R.id.progressRestoreButton).performClick();
        // The sign-in stub screen finishes during its own setup, so its result is ready as soon as
        // it is built.
        runLaunched(SignInStubActivity.class, signIn -> assertTrue(signIn.isFinishing()));
        // After the sign-in result, the screen goes on to the backup list without another tap.
        awaitLaunch(GenSettingsBackupsListActivity.class);
        assertEquals("player@example.com", ((Button) restore.findViewById(R.id.manageAccountsButton)).getText().toString());
    }

    @Test
    public void noNetworkEndsInItsAlert() throws Exception {
        signIn();
        // Monitoring has to start first so the network manager sees the active network set to
        // null.
        GenNetworkManager.getSharedManager().startMonitoring();
        shadowOf((ConnectivityManager) restore.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        restore.findViewById(R.id.progressRestoreButton).performClick();
        assertEquals(restore.getString(R.string.GenRestoreViewNetworkErrorMessage), awaitAlert());
        // On this path, neither the backup list nor any other screen was launched.
        assertNull(shadowOf(restore).getNextStartedActivityForResult());
        // The progress dialog must not be left as the latest dialog once the alert is shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof GenProgressDialog);
    }
}
