/*
 * Builds the settings rows from a list of entries and rebuilds them on every resume. Each entry is
 * drawn as a checkbox when its value is a Boolean and as text otherwise. A click either opens the
 * entry's screen, flips and stores the Boolean, or shows the dark-mode picker, which stores the
 * chosen mode, redraws the rows and applies it. Subclasses extend loadSettings to add their own
 * entries.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen: lists the entries that loadSettings fills, in order. Boolean values toggle and
 * are stored under their id in the "Cocos2dxPrefsFile" preferences; other entries open a choice
 * (dark mode) or a screen (auto backup, restore).
 */
public class GenSettingsActivity extends GenericActivity {
    public static final String PREFERENCES = "Cocos2dxPrefsFile";
    protected static final String DARK_MODE = "Settings-DarkMode";
    /** Stored modes, in the order of R.array.GenSettingsDarkModeChoices. */
    private static final List<Integer> DARK_MODES = Arrays.asList(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES);

    /** Class of the screen that opened settings; the restore screen goes back to it. */
    public static Class<?> classCaller = null;

    /**
     * The value decides the row: a Boolean shows a checkbox and toggles; anything else, including
     * null, is shown as text.
     */
    public static class SettingsObject {
        public String id;
        public String name;
        public String description;
        public Object value;
        /** The screen the entry opens, or null. */
        Class<?> activityClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current activity is still the one that opened settings (this one has not resumed yet).
        if (savedInstanceState == null) {
            // On recreation this is skipped, so a restored screen keeps the class recorded when
            // settings were first opened.
            Activity caller = GenericApplication.getCurrentActivity();
            classCaller = caller == null ? null : caller.getClass();
        }
        setContentView(R.layout.activity_settings_list);
        setTitle(R.string.GenSettingsTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are built again on every resume, so they show preferences as they stand after
        // returning from a screen opened here.
        showSettings();
    }

    private void showSettings() {
        ArrayList<SettingsObject> list = new ArrayList<>();
        loadSettings(list);
        LinearLayout layout = findViewById(R.id.settingsListLayout);
        // Old rows are cleared first; without this, each rebuild would append a second copy of the
        // list.
        layout.removeAllViews();
        for (SettingsObject setting : list) {
            View row = getLayoutInflater().inflate(R.layout.settings_item, layout, false);
            ((TextView) row.findViewById(R.id.settingName)).setText(setting.name);
            ((TextView) row.findViewById(R.id.settingDescription)).setText(setting.description);
            CheckBox check = row.findViewById(R.id.settingCheck);
            TextView value = row.findViewById(R.id.settingValue);
            if (setting.value instanceof Boolean) {
                check.setChecked((Boolean) setting.value);
                value.setVisibility(View.GONE);
            } else {
                check.setVisibility(View.GONE);
                // Screen entries have no value and show an empty text.
                value.setText(setting.value == null ? "" : setting.value.toString());
            }
            // The row's own checkbox is captured so a toggle updates the view it belongs to
            // without rebuilding.
            row.setOnClickListener(v -> onSettingSelected(setting, check));
            layout.addView(row);
        }
    }

    private void onSettingSelected(SettingsObject setting, CheckBox check) {
        // This is checked first, so an entry with a screen opens it whatever its value.
        if (setting.activityClass != null) {
            startActivity(new Intent(this, GenericApplication.getConcreteClass(setting.activityClass)));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
        } else if (setting.value instanceof Boolean) {
            // The new state is kept in the view, in the entry and in the preferences under the
            // entry's id.
            check.setChecked(!check.isChecked());
            setting.value = check.isChecked();
            getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(setting.id, check.isChecked()).apply();
        } else if (DARK_MODE.equals(setting.id)) {
            // The stored mode is preselected by its place in DARK_MODES, which is the same index
            // as its label.
            new AlertDialog.Builder(this)
                    .setTitle(setting.name)
                    .setSingleChoiceItems(R.array.GenSettingsDarkModeChoices, DARK_MODES.indexOf(getDarkMode()), (dialog, which) -> {
                        dialog.dismiss();
                        // The mode is stored before the rows are redrawn, so the dark-mode row's
                        // label, read through getDarkMode, shows the new choice.
                        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putInt(DARK_MODE, DARK_MODES.get(which)).apply();
                        showSettings();
                        GenAppUtils.setAppDarkMode(DARK_MODES.get(which));
                    })
                    .show();
        }
    }

    /** Fills the entries in display order; this generic screen has only the shared ones. */
    protected void loadSettings(ArrayList<SettingsObject> list) {
        // Call order is display order: dark mode first, then the backup entries when supported.
        addSupportedDarkmodeItem(list);
        addSupportedBackupAndRestoreItems(list);
    }

    /** The stored dark mode (an AppCompatDelegate night mode); the system's by default. */
    public static int getDarkMode() {
        SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Only the picker writes this key, always with a DARK_MODES value, so the index looked up
        // from it is found.
        return settings.getInt(DARK_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static boolean getShowTime() {
        // This is true when never stored; no entry of this generic screen writes this key.
        return GenericApplication.getAppContext().getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean("Settings-ShowTime", true);
    }

    protected void addSupportedDarkmodeItem(ArrayList<SettingsObject> list) {
        SettingsObject setting = new SettingsObject();
        setting.id = DARK_MODE;
        setting.name = getString(R.string.GenSettingsNameDarkMode);
        setting.description = getString(R.string.GenSettingsDescriptionDarkMode);
        // This takes the label at the mode's index; for example, MODE_NIGHT_YES sits third in
        // DARK_MODES and picks the third choice.
        setting.value = getResources().getStringArray(R.array.GenSettingsDarkModeChoices)[DARK_MODES.indexOf(getDarkMode())];
        list.add(setting);
    }

    protected void addSupportedBackupAndRestoreItems(ArrayList<SettingsObject> list) {
        if (GenericApplication.getIsBackupAndRestoreSupported()) {
            list.add(screenItem("Settings-AutoBackup", R.string.GenSettingsNameAutoBackup, R.string.GenSettingsDescriptionAutoBackup, GenSettingsAutoBackupActivity.class));
            list.add(screenItem("Settings-Restore", R.string.GenSettingsNameRestore, R.string.GenSettingsDescriptionRestore, GenSettingsRestoreActivity.class));
        }
    }

    /**
     * The value is left null, so the row shows empty text and a click opens activityClass.
     */
    private SettingsObject screenItem(String id, int name, int description, Class<?> activityClass) {
        SettingsObject setting = new SettingsObject();
        setting.id = id;
        setting.name = getString(name);
        setting.description = getString(description);
        setting.activityClass = activityClass;
        return setting;
    }
}
