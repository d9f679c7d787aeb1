/*
 * Checks Slitherlink's settings list, the dark mode choice and the auto-backup screen with
 * Robolectric, seeding and reading values directly in the app's preferences file. rows flattens
 * the list into name=value strings, so one assertion checks both order and stored values. The
 * auto-backup test signs in through the sign-in stub, then shows that timed actions write no
 * backup with the first choice and one backup after the second is picked.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.stub.DriveStub;
import com.google.stub.GoogleSignInStub;
import com.valvodex.slitherlink.SliSettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Slitherlink's settings screen, dark mode and the auto-backup screen. */
@RunWith(RobolectricTestRunner.class)
public class GenSettingsTest {

    private static SharedPreferences prefs() {
        // This is the file and mode (0 is MODE_PRIVATE) the settings screens read, so values put
        // here are what a screen shows.
        return GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", 0);
    }

    private static LinearLayout openSettings() {
        return Robolectric.buildActivity(SliSettingsActivity.class).setup().get().findViewById(R.id.settingsListLayout);
    }

    /** Each row as "name=value" (the check box state for boolean entries). */
    private static List<String> rows(LinearLayout list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The check box is visible only for boolean entries. Other rows give their value text,
            // which is empty for Auto Backup and Restore, hence "Auto Backup=".
            CheckBox check = row.findViewById(R.id.settingCheck);
            rows.add(((TextView) row.findViewById(R.id.settingName)).getText() + "="
                    + (check.getVisibility() == View.VISIBLE ? check.isChecked() : ((TextView) row.findViewById(R.id.settingValue)).getText()));
        }
        return rows;
    }

    @Test
    public void entriesComeInOrderWithStoredValuesAndAChangeIsStored() {
        // commit writes synchronously, so the values are stored before the screen is built and
        // read them.
        prefs().edit().putBoolean("Settings-AutoComplete", true).putBoolean("Settings-ShowTime", false).commit();
        LinearLayout list = openSettings();
        assertEquals(List.of("Auto Complete=true", "Show Time=false", "Dark Mode=System default", "Auto Backup=", "Restore="), rows(list));

        // The first row, stored as true, toggles to false and writes that back.
        list.getChildAt(0).performClick();
        assertFalse(prefs().getBoolean("Settings-AutoComplete", true));
        // The fifth row, Restore, starts the restore screen, which is read from the application's
        // shadow.
        list.getChildAt(4).performClick();
        Intent restore = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GenSettingsRestoreActivity.class.getName(), restore.getComponent().getClassName());
    }

    @Test
    public void darkModeIsStoredAndAppliedAtTheNextStart() {
        openSettings().getChildAt(2).performClick();
        // Item 2 of the dialog is Dark, stored as MODE_NIGHT_YES.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs().getInt("Settings-DarkMode", 0));
        assertTrue(rows(openSettings()).contains("Dark Mode=Dark"));

        // Setting NO first shows that onCreate applied the stored value. The final reset to
        // FOLLOW_SYSTEM keeps later tests on the system default.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, GenAppUtils.getAppDarkMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void anIntervalSetOnItsScreenMakesTimedActionsWriteABackup() throws Exception {
        GoogleSignInStub.getSignedInAccountFromIntent(GenericApplication.getAppContext(), new Intent().putExtra(GoogleSignInStub.EXTRA_ACCOUNT, "player@example.com"));
        DriveStub drive = GenGoogleDriveManager.getSharedManager().getDrive();
        GenSettingsAutoBackupActivity screen = Robolectric.buildActivity(GenSettingsAutoBackupActivity.class).setup().get();
        RadioGroup choices = (RadioGroup) ((LinearLayout) screen.findViewById(R.id.settingsListLayout)).getChildAt(0);
        // With nothing stored, the first choice is checked and timed actions write no backup.
        assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());
        GenCloudBackupManager.getSharedManager().performTimedActions();
        assertEquals(0, drive.list().size());

        choices.getChildAt(1).performClick();
        // The second choice sets the interval to 86400.
        assertEquals(86400L, GenCloudBackupManager.getSharedManager().getAutoBackupInterval());
        GenCloudBackupManager.getSharedManager().performTimedActions();
        // Polls at most 500 times with 10 ms pauses, about 5 s, because the backup is written
        // asynchronously.
        for (int i = 0; i < 500 && drive.list().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, drive.list().size());
        // Runs work the backup posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
