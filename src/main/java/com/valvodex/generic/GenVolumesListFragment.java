/*
 * Builds the list of one data source's volumes and keeps it current. loadVolumes picks the
 * family's volumes that belong to the source and pass the stored filter, then sorts them.
 * reloadVolumesTable moves the archived ones behind a title row, refills the adapter and updates
 * the count header; it runs on each resume, on each catalog metadata notification while started,
 * and after a volume changes. Taps go through selectVolume, which records the choice, checks its
 * row when single choice is on, makes an opened volume the current one and tells the listener. The
 * listener must be set before the first tap or reload.
 */
package com.valvodex.generic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The volumes of a data source ("dataSourceType" argument: 0 wished, 1 owned, 2 catalog), each with
 * thumbnail, name and progress (or price), under a header with their count. Archived volumes come
 * last under their own title; a tap opens them (owned) or their info, a long tap their info.
 * The catalog is sorted by the family's shop sort key; every source applies the filter stored
 * under "VolumesFilter" + dataSourceType ("all", "owned", "free", "wished").
 */
public class GenVolumesListFragment extends Fragment {

    /**
     * Implemented by the container. onEmptyList fires only when a reload empties a list that had
     * rows; onVolumeSelected fires on every tap and long tap.
     */
    public interface VolumesListFragmentListener {
        void onEmptyList();

        void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
    }

    /**
     * Called without a null check by selectVolume and reloadVolumesTable, so setListener must come
     * first.
     */
    private VolumesListFragmentListener listener;
    /**
     * The id whose row gets checked; null until a tap or getSelectedVolumeId sets it.
     */
    private String selectedVolumeId;
    private ListView listView;
    private TextView header;
    /**
     * Rows mix Volume objects with at most one String, the archived title; getItemViewType and
     * isEnabled tell them apart.
     */
    private ArrayAdapter<Object> adapter;

    public void setListener(VolumesListFragmentListener listener) {
        this.listener = listener;
    }

    private int getDataSourceType() {
        return requireArguments().getInt("dataSourceType");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(requireContext());
        header = new TextView(requireContext());
        header.setPadding(24, 16, 24, 16);
        // The header is not selectable and takes list position 0, so list positions are one more
        // than adapter positions. markSelectedVolume adds getHeaderViewsCount for this; the click
        // handlers use parent.getItemAtPosition, which already allows for the header.
        listView.addHeaderView(header, null, false);
        // Resource id 0 works because getView is overridden, so the ArrayAdapter never inflates a
        // layout of its own.
        adapter = new ArrayAdapter<Object>(requireContext(), 0) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                return getRowView(getItem(position), view, parent);
            }

            @Override
            public int getItemViewType(int position) {
                // Two view types keep recycling apart: getRowView gets back a TextView for a title
                // and a thumbnail row for a volume, which its casts rely on.
                return getItem(position) instanceof String ? 1 : 0;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public boolean isEnabled(int position) {
                // The title row can't be tapped, so the click listeners only ever get Volume rows
                // and their casts hold.
                return !(getItem(position) instanceof String);
            }
        };
        listView.setAdapter(adapter);
        // Without needCheckState no row stays checked and markSelectedVolume does nothing.
        if (requireArguments().getBoolean("needCheckState")) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            GenVolumesManager.Volume volume = (GenVolumesManager.Volume) parent.getItemAtPosition(position);
            // Sources 1 and 3 open a volume that is not archived; any other tap asks for its info.
            // An archived owned volume therefore gives Info.
            boolean opens = (getDataSourceType() == 1 || getDataSourceType() == 3) && !volume.getIsArchived();
            selectVolume(volume.getVolumeId(), opens ? GenVolumeSelectAction.Open : GenVolumeSelectAction.Info);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            selectVolume(((GenVolumesManager.Volume) parent.getItemAtPosition(position)).getVolumeId(), GenVolumeSelectAction.Info);
            return true;
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up a filter chosen in GenVolumesFilterActivity and any
        // changed progress.
        reloadVolumesTable();
    }

    // Catalog rows show their thumbnails and info once their metadata has arrived.
    private final GenNotificationCenter.Observer onMetadataUpdated = notification -> reloadVolumesTable();

    @Override
    public void onStart() {
        super.onStart();
        // Observing only between onStart and onStop means no reload runs on a stopped fragment;
        // the observer is one field so removeObserver gets the same object that was added.
        GenNotificationCenter.getSharedCenter().addObserver("systemProductUpdateSuccess", null, onMetadataUpdated);
    }

    @Override
    public void onStop() {
        GenNotificationCenter.getSharedCenter().removeObserver(onMetadataUpdated);
        super.onStop();
    }

    private void selectVolume(String volumeId, GenVolumeSelectAction action) {
        selectedVolumeId = volumeId;
        markSelectedVolume();
        // The puzzles list shows the current volume.
        if (action == GenVolumeSelectAction.Open) {
            GenVolumesManager.getSharedManager().setCurrentVolumeId(volumeId);
        }
        listener.onVolumeSelected(volumeId, action);
    }

    /** The chosen volume: the "selectedVolumeId" argument at first, else the first listed one. */
    public String getSelectedVolumeId() {
        // The argument only seeds the value; once a tap has set the field, the argument is
        // ignored.
        if (selectedVolumeId == null) {
            selectedVolumeId = requireArguments().getString("selectedVolumeId");
        }
        if (selectedVolumeId == null) {
            // Loads and sorts the source anew just to take its first volume; for an empty source
            // it stays null and is looked up again on the next call.
            ArrayList<GenVolumesManager.Volume> volumes = loadVolumes();
            selectedVolumeId = volumes.isEmpty() ? null : volumes.get(0).getVolumeId();
        }
        return selectedVolumeId;
    }

    public void reloadVolumesHeader() {
        // The header exists only after onCreateView; before that the call does nothing.
        if (header != null) {
            showVolumesCount(loadVolumes().size());
        }
    }

    private void showVolumesCount(int count) {
        // The count picks the plural form and is also the format argument.
        header.setText(getResources().getQuantityString(R.plurals.GenVolumesHeaderFmt, count, count));
    }

    public void reloadVolumesTable() {
        // Before onCreateView there is no adapter, so a resume or notification that early is
        // skipped.
        if (adapter == null) {
            return;
        }
        // Taken before clearing so that onEmptyList fires only when a list that had rows becomes
        // empty, not for a list empty from the start.
        boolean hadVolumes = !adapter.isEmpty();
        ArrayList<GenVolumesManager.Volume> volumes = loadVolumes();
        ArrayList<Object> rows = new ArrayList<>();
        ArrayList<Object> archived = new ArrayList<>();
        for (GenVolumesManager.Volume volume : volumes) {
            (volume.getIsArchived() ? archived : rows).add(volume);
        }
        // Example: volumes A, B (archived) and C in sorted order give rows A, C, the archived
        // title, B.
        if (!archived.isEmpty()) {
            rows.add(getString(R.string.GenVolumesArchivedHeader));
            rows.addAll(archived);
        }
        if (getDataSourceType() == 2) {
            // Fetches the metadata (thumbnails, info) of catalog volumes that are older than the catalog.
            GenInAppPurchaseManager purchaseManager = GenInAppPurchaseManager.getSharedManager();
            for (GenVolumesManager.Volume volume : volumes) {
                // Only volumes with a URL whose local metadata date is before the catalog date,
                // and not already being fetched, so repeated reloads do not start the same
                // download twice. Each success notification reloads the table again.
                if (volume.getVolumeUrl() != null && volume.getDate().before(volume.getCatalogDate())
                        && !purchaseManager.isDownloadingProductMetadata(volume.getVolumeId())) {
                    purchaseManager.downloadProductMetadata(volume.getVolumeId());
                }
            }
        }
        // With notifications off, clear and addAll do not redraw; the single notifyDataSetChanged
        // redraws once and turns the flag back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
        // Rows may have moved, so the checked row is set again.
        markSelectedVolume();
        // Counts every listed volume, archived ones included, but not the title row.
        showVolumesCount(volumes.size());
        if (rows.isEmpty() && hadVolumes) {
            listener.onEmptyList();
        }
    }

    private void markSelectedVolume() {
        if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Object row = adapter.getItem(i);
                if (row instanceof GenVolumesManager.Volume
                        && ((GenVolumesManager.Volume) row).getVolumeId().equals(selectedVolumeId)) {
                    // Adapter index plus the header count gives the list position.
                    listView.setItemChecked(i + listView.getHeaderViewsCount(), true);
                }
            }
        }
    }

    // The container has already changed the flag: these persist it and update the list.
    public void archiveVolume(String volumeId) {
        volumeChanged(volumeId);
    }

    public void unarchiveVolume(String volumeId) {
        volumeChanged(volumeId);
    }

    public void wishVolume(String volumeId) {
        volumeChanged(volumeId);
    }

    public void unwishVolume(String volumeId) {
        volumeChanged(volumeId);
    }

    /**
     * updateVolume writes the whole state at once rather than through the delayed save, and the
     * rebuilt rows move an archived volume behind the title or show the wish mark.
     */
    private void volumeChanged(String volumeId) {
        GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
        family.updateVolume(family.getVolumeWithId(volumeId));
        reloadVolumesTable();
    }

    //===============================================================================
    // The data source's volumes, filtered and sorted

    private static boolean isOwned(GenVolumesManager.Volume volume) {
        // Purchased, or free with puzzles on the device. A free volume with no puzzles is missing
        // and so counts as not owned.
        return volume.getIsPurchased() || (volume.getIsFree() && !volume.getIsMissing());
    }

    private ArrayList<GenVolumesManager.Volume> loadVolumes() {
        int dataSourceType = getDataSourceType();
        // Read on each call, so a new filter applies at the next reload.
        String filter = GenericApplication.getUserDefaults().getString("VolumesFilter" + dataSourceType, "all");
        ArrayList<GenVolumesManager.Volume> volumes = new ArrayList<>();
        // Source 0 keeps wished volumes, 1 owned ones, 2 those with a URL plus the bonus volume;
        // any other source, such as 3, keeps all.
        for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
            // The shop lists what the catalog sync made, and the bonus volume.
            boolean inSource = dataSourceType == 0 ? volume.getIsWish()
                    : dataSourceType == 1 ? isOwned(volume)
                    : dataSourceType != 2 || volume.getVolumeUrl() != null
                            || volume.getVolumeId().equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
            // "all" and any unknown value keep everything; "free" tests the price, not ownership.
            boolean inFilter = filter.equals("owned") ? isOwned(volume)
                    : filter.equals("free") ? volume.getIsFree()
                    : !filter.equals("wished") || volume.getIsWish();
            if (inSource && inFilter) {
                volumes.add(volume);
            }
        }
        // Only the catalog uses the family's sort key; other sources sort by order.
        String key = dataSourceType == 2 ? GenVolumesManager.getSharedManager().getFamily().getShopSortKey() : "order";
        // Descending: order 1020 comes before 1010. It is also the tie-break for the other keys.
        Comparator<GenVolumesManager.Volume> byOrder = (a, b) -> Integer.compare(b.getOrder(), a.getOrder());
        switch (key) {
            case "name":
                volumes.sort(Comparator.comparing(GenVolumesManager.Volume::getName, String.CASE_INSENSITIVE_ORDER).thenComparing(byOrder));
                break;
            case "priceValue":
                // Cheapest first; free volumes count as 0.
                volumes.sort(Comparator.comparingDouble((GenVolumesManager.Volume v) -> priceValue(v.getPrice())).thenComparing(byOrder));
                break;
            case "difficulty":
            case "size":
                // Index 0 picks the mean difficulty, 1 the mean cells count.
                int index = key.equals("difficulty") ? 0 : 1;
                // Means are computed once per volume before sorting, since puzzlesInfo parses each
                // puzzle's XML and a comparator would redo that on every comparison.
                HashMap<GenVolumesManager.Volume, float[]> info = new HashMap<>();
                for (GenVolumesManager.Volume volume : volumes) {
                    info.put(volume, puzzlesInfo(volume));
                }
                volumes.sort(Comparator.comparingDouble((GenVolumesManager.Volume v) -> info.get(v)[index]).thenComparing(byOrder));
                break;
            default:
                // Covers "order" and any unknown key.
                volumes.sort(byOrder);
        }
        return volumes;
    }

    /** "$1.99" gives 1.99; no price (free) gives 0. */
    private static double priceValue(String price) {
        // Keeps digits, dots and commas, then reads a comma as a decimal point: "1,99 €" gives
        // "1.99". An empty result, as for a free volume, gives 0.
        String digits = price.replaceAll("[^0-9.,]", "").replace(',', '.');
        try {
            return digits.isEmpty() ? 0 : Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** {mean difficulty, mean cells count} of the volume's puzzles; without puzzles, those of its info plist. */
    private static float[] puzzlesInfo(GenVolumesManager.Volume volume) {
        float difficulty = 0, cells = 0;
        int count = 0;
        for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
            try {
                GenXmlParser.PuzzleInfoData info = GenXmlParser.getSharedParser().puzzleInfoParser(puzzle.getPuzzleData());
                // A size such as "10x12" gives 10 × 12 = 120 cells.
                String[] size = info.getPuzzleSize().split("x");
                difficulty += Float.parseFloat(info.getPuzzleDifficulty());
                cells += Float.parseFloat(size[0]) * Float.parseFloat(size[1]);
                count++;
            } catch (Exception e) {
                Log.w("Volumes list: no info for puzzle %s: %s", puzzle.getPuzzleId(), e.getMessage());
            }
        }
        // Example: two puzzles with difficulties 2 and 4 and 50 and 100 cells give {3, 75}.
        return count == 0 ? volume.getInfoPuzzlesMeans() : new float[]{difficulty / count, cells / count};
    }

    //===============================================================================
    private View getRowView(Object row, View view, ViewGroup parent) {
        if (row instanceof String) {
            // A recycled view here is always a TextView because titles have their own view type.
            TextView title = view == null ? new TextView(requireContext()) : (TextView) view;
            title.setPadding(24, 24, 24, 8);
            title.setText((String) row);
            return title;
        }
        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.list_item_thumbnail, parent, false);
        }
        GenVolumesManager.Volume volume = (GenVolumesManager.Volume) row;
        ((ImageView) view.findViewById(R.id.itemImage)).setImageBitmap(volume.getSmallThumbnail());
        ((TextView) view.findViewById(R.id.itemTitle)).setText(volume.getName());
        // An owned volume shows its progress as a percentage, rounded: 0.456 gives 46. Otherwise
        // it shows the free label or the price text.
        String detail = isOwned(volume)
                ? getString(R.string.GenVolumeProgressFmt, Math.round(volume.getProgress() * 100))
                : volume.getIsFree() ? getString(R.string.GenVolumePriceFree) : volume.getPrice();
        // The wish mark is added after either text.
        if (volume.getIsWish()) {
            detail += "  " + getString(R.string.GenVolumeWishedMark);
        }
        ((TextView) view.findViewById(R.id.itemDetail)).setText(detail);
        return view;
    }
}
