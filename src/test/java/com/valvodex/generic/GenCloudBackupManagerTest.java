/*
 * Takes GenCloudBackupManager through sign-in, timed backups, listing backups and a restore. Each
 * callback appends its answer to results, and awaitResult spins the main looper until one arrives
 * and removes the oldest, so every call is paired with exactly one wait. The steps rely on order:
 * listing fails before sign-in, the backup is only made once an interval is set, and the restore
 * is checked against state changed after that backup.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.stub.SignInStubActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Auto backup to the Drive stand-in and restore from it. */
@RunWith(RobolectricTestRunner.class)
public class GenCloudBackupManagerTest {
    private final GenCloudBackupManager manager = GenCloudBackupManager.getSharedManager();
    private final List<Object> results = new ArrayList<>();

    /** Runs the main looper until a callback has answered (Drive calls run on another thread). */
    private Object awaitResult() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps; if nothing has answered, remove(0) throws and
        // the test fails.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.remove(0);
    }

    private ArrayList<GenCloudBackupItem> backups() throws InterruptedException {
        // Progress reports are ignored; the record list given to the completion callback becomes
        // the result.
        manager.retrieveBackupInformationWithProgress((message, progress) -> { }, (records, error) -> results.add(records));
        return (ArrayList<GenCloudBackupItem>) awaitResult();
    }

    @Test
    public void aTimedBackupIsRestored() throws Exception {
        // Before any sign-in, listing backups reports CloudNotReady.
        manager.retrieveBackupInformationWithProgress((message, progress) -> { }, (records, error) -> results.add(error));
        assertEquals(GenCloudBackupManagerErrors.CloudNotReady, awaitResult());

        // The sign-in activity's result intent and code are handed to handleSignInResult, which
        // answers true once signed in.
        Activity signIn = Robolectric.buildActivity(SignInStubActivity.class).setup().get();
        GenGoogleDriveManager.getSharedManager().handleSignInResult(shadowOf(signIn).getResultIntent(), shadowOf(signIn).getResultCode(), results::add);
        assertEquals(true, awaitResult());
        assertEquals("player@example.com", manager.userAccountEmail());

        // Builds the state to back up: a fresh shared manager, a new volume with two puzzles whose
        // first has a save, and a setting in the Cocos2dxPrefsFile preferences.
        GenVolumesManager.shared = null;
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().newVolume("vol.backup");
        volume.setVolumeWithPuzzlesId(new ArrayList<>(Arrays.asList("SLC1", "SLC2")), new ArrayList<>(Arrays.asList(0, 0)));
        family.updateVolume(volume);
        volume.getPuzzleAtIndex(0).setSaveData("<save>one</save>");
        SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        settings.edit().putBoolean("Settings-ShowTime", true).commit();

        // With auto backup off nothing is stored; after setting a 86400-second interval one backup
        // is made, and a third call within that interval adds none.
        manager.performTimedActions();
        assertTrue(backups().isEmpty()); // auto backup is off
        manager.setAutoBackupInterval(86400);
        manager.performTimedActions();
        assertEquals(1, backups().size());
        manager.performTimedActions(); // the interval has not passed since
        ArrayList<GenCloudBackupItem> records = backups();
        assertEquals(1, records.size());

        // Changes everything the backup covers after it was made, so the restore has to bring back
        // the first save, drop the second, clear the wish flag and set the setting true again.
        volume.getPuzzleAtIndex(0).clear();
        volume.getPuzzleAtIndex(1).setSaveData("<save>two</save>");
        volume.setWish(true);
        settings.edit().putBoolean("Settings-ShowTime", false).commit();
        List<String> steps = new ArrayList<>();
        manager.restoreBackupWithProgress(records.get(0).getId(), (message, progress) -> steps.add(message + " " + progress), results::add);
        assertEquals(GenCloudBackupManagerErrors.Success, awaitResult());
        assertEquals("<save>one</save>", volume.getPuzzleAtIndex(0).getSaveData());
        assertNull(volume.getPuzzleAtIndex(1).getSaveData());
        assertEquals(false, volume.getIsWish());
        assertTrue(settings.getBoolean("Settings-ShowTime", false));
        // The last progress step reported is the settings step at 1.0.
        assertEquals(GenericApplication.getAppContext().getString(R.string.GenRestoreStepSettings) + " 1.0", steps.get(steps.size() - 1));
    }
}
