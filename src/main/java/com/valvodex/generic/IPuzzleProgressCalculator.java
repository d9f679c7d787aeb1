package com.valvodex.generic;

import android.graphics.Bitmap;

/** The family's puzzle rules, as the volumes manager needs them (the application implements it). */
public interface IPuzzleProgressCalculator {
    /** From 0 to 1: how far the save has come towards the puzzle's solution. */
    float calculatePuzzleProgress(String puzzleXml, String saveXml);

    /** {small, large} thumbnails of the puzzle in its saved state. */
    Bitmap[] generatePuzzleThumbnails(String puzzleXml, String saveXml);
}
