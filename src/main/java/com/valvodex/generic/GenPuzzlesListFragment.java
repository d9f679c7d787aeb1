package com.valvodex.generic;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * The available puzzles of the "selectedVolumeId" argument's volume (the current volume without
 * it), each with its small thumbnail, name, size, difficulty and progress. Choosing one makes it
 * (and its volume) current and tells the listener.
 */
public class GenPuzzlesListFragment extends Fragment {

    public interface PuzzlesListFragmentListener {
        void onEmptyList();

        void onPuzzleSelected(String puzzleId);
    }

    /** A save without marks: the board as it starts, for a puzzle not played yet. */
    static final String EMPTY_SAVE = "<save/>";

    private PuzzlesListFragmentListener listener;
    private ArrayAdapter<GenVolumesManager.Puzzle> adapter;
    private String volumeId;
    /** Per puzzle id: {title, detail, small thumbnail}, made when the row is first shown. */
    private final HashMap<String, Object[]> rows = new HashMap<>();

    public void setListener(PuzzlesListFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        listView.setId(R.id.listview);
        adapter = new ArrayAdapter<GenVolumesManager.Puzzle>(requireContext(), 0) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_thumbnail, parent, false);
                }
                Object[] row = getRow(position);
                ((TextView) view.findViewById(R.id.itemTitle)).setText((String) row[0]);
                ((TextView) view.findViewById(R.id.itemDetail)).setText((String) row[1]);
                ((ImageView) view.findViewById(R.id.itemImage)).setImageBitmap((Bitmap) row[2]);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String puzzleId = adapter.getItem(position).getPuzzleId();
            GenVolumesManager manager = GenVolumesManager.getSharedManager();
            manager.setCurrentVolumeId(volumeId);
            manager.setCurrentPuzzleId(puzzleId);
            listener.onPuzzleSelected(puzzleId);
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadPuzzleTable();
    }

    public void reloadPuzzleTable() {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        String id = requireArguments().getString("selectedVolumeId");
        GenVolumesManager.Volume volume = id == null ? manager.getCurrentVolume() : manager.getFamily().getVolumeWithId(id);
        rows.clear();
        adapter.clear();
        if (volume != null) {
            volumeId = volume.getVolumeId();
            adapter.addAll(volume.getAvailablePuzzles());
        }
        if (adapter.isEmpty()) {
            listener.onEmptyList();
        }
    }

    /** {title, detail, small thumbnail} of the row. */
    Object[] getRow(int position) {
        GenVolumesManager.Puzzle puzzle = adapter.getItem(position);
        Object[] row = rows.get(puzzle.getPuzzleId());
        if (row == null) {
            String data = puzzle.getPuzzleData();
            String name = "", size = "", difficulty = "";
            try {
                GenXmlParser.PuzzleInfoData info = GenXmlParser.getSharedParser().puzzleInfoParser(data);
                name = info.getPuzzleName().trim();
                size = info.getPuzzleSize();
                difficulty = difficultyName(info.getPuzzleDifficulty());
            } catch (Exception e) {
                Log.w("Puzzles list: no info for puzzle %s: %s", puzzle.getPuzzleId(), e.getMessage());
            }
            row = new Object[]{(position + 1) + ". " + name,
                    getString(R.string.GenPuzzleDetailFmt, size, difficulty, Math.round(puzzle.getProgress() * 100)),
                    generateThumbnails(puzzle, data)[0]};
            rows.put(puzzle.getPuzzleId(), row);
        }
        return row;
    }

    /** R.array.difficulties names the puzzle's difficulty value; other values show as they are. */
    private String difficultyName(String value) {
        String[] names = getResources().getStringArray(R.array.difficulties);
        try {
            return names[Integer.parseInt(value.trim())];
        } catch (RuntimeException e) {
            return value;
        }
    }

    private static IPuzzleProgressCalculator calculator() {
        return (IPuzzleProgressCalculator) GenericApplication.getAppContext();
    }

    /** {small, large} thumbnails of the puzzle (data: its XML) as saved (as it starts when it has no save). */
    static Bitmap[] generateThumbnails(GenVolumesManager.Puzzle puzzle, String data) {
        String save = puzzle.getSaveData();
        return calculator().generatePuzzleThumbnails(data, save == null ? EMPTY_SAVE : save);
    }
}
