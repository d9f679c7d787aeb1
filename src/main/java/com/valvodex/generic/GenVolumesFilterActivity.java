package com.valvodex.generic;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick which volumes a list shows. The choice ("all", "owned", "free" or "wished") is
 * stored in the user defaults under "VolumesFilter" + the "dataSourceType" extra; the list applies it
 * when it reloads.
 */
public class GenVolumesFilterActivity extends GenericActivity {

    private static final List<String> FILTERS = Arrays.asList("all", "owned", "free", "wished");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.GenVolumesFilterTitle);
        String prefKey = "VolumesFilter" + getIntent().getIntExtra("dataSourceType", 0);

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.GenVolumesFilterLabels)));
        listView.setItemChecked(FILTERS.indexOf(GenericApplication.getUserDefaults().getString(prefKey, "all")), true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            GenericApplication.getUserDefaults().edit().putString(prefKey, FILTERS.get(position)).apply();
            setResult(RESULT_OK);
            finish();
        });
        setContentView(listView);
    }
}
