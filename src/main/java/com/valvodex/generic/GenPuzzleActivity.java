package com.valvodex.generic;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The puzzle screen. The game itself runs in a game engine that this code does not hold: this
 * view is a plain stand-in for the engine's game view. It shows the current puzzle's name and its
 * board as generatePuzzleThumbnails draws it with its save (the large thumbnail).
 */
public class GenPuzzleActivity extends GenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);

        GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentPuzzle();
        String data = puzzle.getPuzzleData();
        String name = puzzle.getPuzzleId();
        try {
            name = GenXmlParser.getSharedParser().puzzleInfoParser(data).getPuzzleName().trim();
        } catch (Exception e) {
            Log.w("Puzzle: no info for puzzle %s: %s", puzzle.getPuzzleId(), e.getMessage());
        }
        setTitle(name);
        ((TextView) findViewById(R.id.puzzleName)).setText(name);
        ((ImageView) findViewById(R.id.puzzleBoard)).setImageBitmap(GenPuzzlesListFragment.generateThumbnails(puzzle, data)[1]);
    }
}
