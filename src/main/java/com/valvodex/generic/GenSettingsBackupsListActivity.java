/*
 * Builds one two-line row per backup passed by the caller and, on a click, returns that backup's
 * id and closes with a slide-out.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Lists the backups given in "backups", each with its date and device; the chosen one's id is
 * returned under "backupId" with RESULT_OK.
 */
public class GenSettingsBackupsListActivity extends GenericActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        setTitle(R.string.GenSettingsBackupsTitle);

        LinearLayout layout = findViewById(R.id.settingsListLayout);
        // The caller must supply this list; rows follow its order.
        ArrayList<GenCloudBackupItem> backups = (ArrayList<GenCloudBackupItem>) getIntent().getSerializableExtra("backups");
        for (GenCloudBackupItem backup : backups) {
            View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, layout, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(DateFormat.getDateTimeInstance().format(backup.getDate()));
            ((TextView) row.findViewById(android.R.id.text2)).setText(backup.getDeviceName());
            row.setOnClickListener(v -> {
                // The result is set before finish so the calling screen receives it.
                setResult(RESULT_OK, new Intent().putExtra("backupId", backup.getId()));
                finish();
                // The transition is applied after finish so the closing screen slides out to the
                // right.
                overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
            });
            layout.addView(row);
        }
    }
}
