/*
 * Shows the caller's sort options as a single-choice list and returns the picked one to it. The
 * caller packs SortOption objects into the intent, and this screen rebuilds them from the Parcel.
 * It renders each option with its own label and icon, checks the option whose key matches, and on
 * a tap finishes with that key.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the sort options of "SORT_OPTIONS" (icon and label) with "SELECTED_KEY" checked; a tap returns
 * RESULT_OK with the chosen option's key under "key".
 */
public class GenVolumesSortActivity extends GenericActivity {

    /**
     * The caller fills the "SORT_OPTIONS" extra with these, so they must survive parceling; the
     * two ints are resource ids, resolved only when a row is drawn.
     */
    public static class SortOption implements Parcelable {
        public final String key;
        public final int drawableRes, stringRes;

        public SortOption(String key, int drawableRes, int stringRes) {
            this.key = key;
            this.drawableRes = drawableRes;
            this.stringRes = stringRes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeInt(drawableRes);
            dest.writeInt(stringRes);
        }

        public static final Creator<SortOption> CREATOR = new Creator<SortOption>() {
            @Override
            public SortOption createFromParcel(Parcel in) {
                // Reads the fields in the order writeToParcel writes them (key, drawableRes,
                // stringRes); changing one order without the other swaps the icon and label ids.
                return new SortOption(in.readString(), in.readInt(), in.readInt());
            }

            @Override
            public SortOption[] newArray(int size) {
                return new SortOption[size];
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.GenVolumesSortTitle);
        // Precondition: the caller supplies "SORT_OPTIONS", since the adapter and the loops below
        // use this list directly.
        ArrayList<SortOption> options = getIntent().getParcelableArrayListExtra("SORT_OPTIONS");
        String selectedKey = getIntent().getStringExtra("SELECTED_KEY");

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<SortOption>(this, android.R.layout.simple_list_item_single_choice, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The single-choice layout's root is a checkable TextView, so the cast holds;
                // setText then replaces the option's default toString text.
                TextView view = (TextView) super.getView(position, convertView, parent);
                SortOption option = getItem(position);
                view.setText(option.stringRes);
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(option.drawableRes, 0, 0, 0);
                view.setCompoundDrawablePadding(view.getPaddingStart());
                return view;
            }
        });
        // A null or unknown selectedKey leaves no row checked; with duplicate keys, single-choice
        // mode keeps only the last match checked.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).key.equals(selectedKey)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Returns the option's key rather than its position, so the caller does not depend on
            // list order.
            setResult(RESULT_OK, new Intent().putExtra("key", options.get(position).key));
            finish();
        });
        setContentView(listView);
    }
}
