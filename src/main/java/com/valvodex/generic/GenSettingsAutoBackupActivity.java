/*
 * Offers one radio button per auto-backup choice, checks the one equal to the stored interval and
 * saves a button's interval as soon as it is clicked.
 */
package com.valvodex.generic;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Auto-backup interval: off (Long.MAX_VALUE) or daily, weekly or monthly, in seconds, stored by
 * GenCloudBackupManager.
 */
public class GenSettingsAutoBackupActivity extends GenericActivity {
    /** In the order of R.array.GenSettingsAutoBackupChoices. */
    private static final long[] INTERVALS = {Long.MAX_VALUE, 86400L, 604800L, 2592000L};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        setTitle(R.string.GenSettingsNameAutoBackup);

        String[] labels = getResources().getStringArray(R.array.GenSettingsAutoBackupChoices);
        long interval = GenCloudBackupManager.getSharedManager().getAutoBackupInterval();
        RadioGroup group = new RadioGroup(this);
        group.setPadding(32, 32, 32, 32);
        // Labels pair with INTERVALS by index, so the array resource must not have more entries
        // than INTERVALS: 86400 is 24 × 3600 seconds, 604800 is seven days and 2592000 is thirty
        // days.
        for (int i = 0; i < labels.length; i++) {
            long value = INTERVALS[i];
            RadioButton button = new RadioButton(this);
            button.setText(labels[i]);
            // A stored interval that matches no entry leaves every button unchecked.
            button.setChecked(value == interval);
            button.setOnClickListener(v -> GenCloudBackupManager.getSharedManager().setAutoBackupInterval(value));
            group.addView(button);
        }
        ((LinearLayout) findViewById(R.id.settingsListLayout)).addView(group);
    }
}
