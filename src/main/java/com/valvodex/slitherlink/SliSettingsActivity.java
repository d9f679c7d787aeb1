/*
 * Builds the Slitherlink settings list in a fixed order. It adds an auto-complete toggle read
 * straight from the shared preferences and a show-time toggle whose value comes from the parent's
 * getShowTime. It then appends the parent's dark mode and backup and restore items.
 */
package com.valvodex.slitherlink;

import android.content.SharedPreferences;

import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenericApplication;

import java.util.ArrayList;

public class SliSettingsActivity extends GenSettingsActivity {
    /**
     * Preference key under which the auto-complete choice is stored; renaming it leaves earlier
     * stored values under the old key, unread.
     */
    protected static final String AUTO_COMPLETE = "Settings-AutoComplete";

    @Override
    protected void loadSettings(ArrayList<SettingsObject> list) {
        // All settings data comes from SharedPreferences
        SharedPreferences settings = GenericApplication.getAppContext()
                .getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        // Generate a settings object
        SettingsObject setting;

        // AutoComplete settings item
        setting = new SettingsObject();
        setting.id = AUTO_COMPLETE;
        setting.name = getString(R.string.SliSettingsNameAutoComplete);
        setting.description = getString(R.string.SliSettingsDescriptionAutoComplete);
        // An unset key reads as false, so auto-complete is off until the user turns it on.
        setting.value = settings.getBoolean(setting.id, false);
        list.add(setting);

        // ShowTime settings item
        setting = new SettingsObject();
        setting.id = "Settings-ShowTime";
        setting.name = getString(R.string.AllSettingsNameShowTime);
        setting.description = getString(R.string.AllSettingsDescriptionShowTime);
        setting.value = getShowTime();
        list.add(setting);

        // Dark mode and backup and restore
        addSupportedDarkmodeItem(list);
        // Parent-provided entries go after the Slitherlink-specific ones, so they close the list.
        addSupportedBackupAndRestoreItems(list);
    }
}
