/*
 * Slitherlink layer of the application: it registers the concrete puzzle and settings activities,
 * measures puzzle progress, renders small and large puzzle thumbnails and loads the volumes
 * bundled in assets. Puzzle and save XML strings are parsed with SAX into SliFormatData and
 * SliFormatSave handlers. Progress compares their solution lists directly, while thumbnails feed
 * both into an SliModelBoard that drawThumbnail paints onto a bitmap canvas. builtinVolumes looks
 * each bundled volume up in the shared volumes manager's family, rebuilds it from asset images and
 * XML when it is absent or incomplete, and hands all of them to orderBuiltinVolumes.
 */
package com.valvodex.slitherlink;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.generic.model.GenModelPosition;
import com.valvodex.slitherlink.format.SliFormatData;
import com.valvodex.slitherlink.format.SliFormatSave;
import com.valvodex.slitherlink.model.SliModelBoard;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Slitherlink specific application: concrete classes, puzzle progress,
 * thumbnails and builtin volumes.
 */
@SuppressWarnings("unused")
public class SlitherlinkApplication extends GenericApplication {
    // ----------------------
    // SlitherlinkApplication - initialization
    // ----------------------

    @Override
    protected void appInitialize() {
        // Complete classes specific initialization
        concreteClasses.put(
                GenPuzzleActivity.class.getName(), SliPuzzleActivity.class);
        // Keys are the generic classes' names and values the Slitherlink subclasses; both entries
        // are in place before super.appInitialize runs.
        concreteClasses.put(
                GenSettingsActivity.class.getName(), SliSettingsActivity.class);

        // Parent application initialization
        super.appInitialize();

        // Clean up
        SharedPreferences.Editor editor = GenericApplication.getAppContext()
                .getSharedPreferences(GenSettingsActivity.PREFERENCES, MODE_PRIVATE).edit();

        // Remove the tablet only volumes setting
        editor.remove("Settings-ShowTabletOnlyVolumes");
        // apply commits asynchronously; removing a key that is already absent leaves the
        // preferences unchanged.
        editor.apply();

        // Catalog synchronization starts only after parent initialization and the preference
        // cleanup have run.
        GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(false);
    }

    // ---------------------------------
    // SlitherlinkApplication - progress
    // ---------------------------------

    @Override
    public float calculatePuzzleProgress(String puzzle, String save) {
        // Stays 0 when either document fails to parse, so unreadable data reports no progress.
        float progress = 0;

        // Decode puzzle and save XML
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Declared final outside the try so both are definitely assigned once the catch block,
        // which returns, is passed.
        final SliFormatData puzzleData;
        final SliFormatSave saveData;
        try {
            // One parser instance parses the puzzle and then the save, one after the other.
            final SAXParser parser = factory.newSAXParser();
            final InputSource puzzleInput = new InputSource(new StringReader(puzzle));
            puzzleData = new SliFormatData();
            parser.parse(puzzleInput, puzzleData);
            final InputSource saveInput = new InputSource(new StringReader(save));
            saveData = new SliFormatSave();
            parser.parse(saveInput, saveData);
        } catch (Exception ignored) {
            // Any parser creation or parse failure returns 0 without logging, unlike thumbnail
            // generation, which logs a warning.
            return progress;
        }

        // Read solution
        int line, solutionValue, saveValue;
        // Floats make the final division fractional rather than integer.
        float matchedOnes, allOnes;
        // With solution [1, 0, 1, 1] and save [1, 1, 0], matchedOnes = 1 and allOnes = 3, giving
        // about 0.33.
        for (matchedOnes = allOnes = line = 0; line < puzzleData.getSolution().size(); line++) {
            solutionValue = puzzleData.getSolution().get(line);
            // A save shorter than the solution counts its missing entries as 0, so they can never
            // match a 1.
            saveValue = line < saveData.getSolution().size() ? saveData.getSolution().get(line) : 0;
            // Only solution entries equal to 1 are counted; a 1 in the save where the solution has
            // 0 does not lower the score.
            if (solutionValue == 1) {
                if (solutionValue == saveValue) {
                    matchedOnes += 1;
                }
                allOnes += 1;
            }
        }

        // Final percentage
        progress = matchedOnes / allOnes;

        // Done
        return progress;
    }

    // ----------------------
    // SlitherlinkApplication - thumbnail handling
    // ----------------------

    private void drawThumbnail(Canvas canvas, SliModelBoard board, float gridSize, float lineWidth, float margin) {
        // Paints grid dots, each cell's set top and left borders, then centred hint digits, all at
        // margin + index * gridSize; the caller owns the bitmap and paints its background first.
        // On a solved board only dots touching a drawn edge are kept and every hint uses the pale
        // paint.
        boolean showSolution = board.getIsSolved();

        // Paint used to display puzzle
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        // Strokes thinner than one pixel are drawn 1 px wide but in a gray that
        // makeGrayColorLighter derives from lineWidth.
        if (lineWidth < 1) {
            linePaint.setStrokeWidth(1);
            linePaint.setColor(GenGraphicUtils.makeGrayColorLighter(Color.BLACK, lineWidth, 90));
        } else {
            // The width is truncated to whole pixels, e.g. 2.75 becomes 2.
            linePaint.setStrokeWidth((int)lineWidth);
            linePaint.setColor(Color.BLACK);
        }

        // Calculate line intersections
        for (int row = 0; row < board.getRowsCount() + 1; ++row) {
            for (int col = 0; col < board.getColsCount() + 1; ++col) {
                int currentValue = board.getCellCurrent(board.getCellIndex(row, col));
                // On the first row or column 0 is used for the missing neighbour, so no border
                // counts there.
                int topValue = row > 0 ? board.getCellCurrent(board.getCellIndex(row - 1, col)) : 0;
                int leftValue = col > 0 ? board.getCellCurrent(board.getCellIndex(row, col - 1)) : 0;

                // A dot is drawn when the board is unsolved, or when any of the four edges meeting
                // at it is set: this cell's top or left, the left neighbour's top, or the upper
                // neighbour's left.
                if (!showSolution ||
                        board.getTopValue(currentValue) == 1 || board.getLeftValue(currentValue) == 1 ||
                        board.getTopValue(leftValue) == 1 || board.getLeftValue(topValue) == 1) {
                    // drawPoint uses the paint's stroke width as dot size; coordinates are
                    // truncated to whole pixels.
                    PointF position = new PointF(margin + col * gridSize, margin + row * gridSize);
                    canvas.drawPoint((int) position.x, (int) position.y, linePaint);
                }
            }
        }

        // Render all cells
        PointF topLeft;
        int cellCurrent;
        int top, left;
        // Each cell draws only its own top and left edges, so an edge shared by two neighbouring
        // cells is not drawn twice.
        for (int i = 0; i < board.getCellsCount(); ++i) {
            GenModelPosition position = board.getCellPosition(i);
            topLeft = new PointF(
                    margin + gridSize * position.getCol(),
                    margin + gridSize * position.getRow());

            // Current borders
            cellCurrent = board.getCellCurrent(i);
            top = board.getTopValue(cellCurrent);
            left = board.getLeftValue(cellCurrent);

            // Draw top border
            if (top == 1) {
                canvas.drawLine((int) topLeft.x, (int) topLeft.y, (int) (topLeft.x + gridSize), (int) topLeft.y, linePaint);
            }

            // Draw left border
            if (left == 1) {
                canvas.drawLine((int) topLeft.x, (int) topLeft.y, (int) topLeft.x, (int) (topLeft.y + gridSize), linePaint);
            }
        }

        // Render cell hint
        String originalTypeface = "fonts/arial.ttf";
        AssetManager am = GenericApplication.getAppContext().getAssets();
        Typeface typeface = Typeface.createFromAsset(am, originalTypeface);
        Rect textBounds = new Rect();
        // Dark hint paint, used while the board is unsolved and the hint's cell is not filled;
        // text is 90% of a cell high.
        Paint whenEmpty = new Paint();
        whenEmpty.setTextSize(gridSize * 0.9f);
        whenEmpty.setTypeface(typeface);
        whenEmpty.setFlags(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        whenEmpty.setColor(Color.rgb(56, 25, 32));
        whenEmpty.setTextAlign(Paint.Align.LEFT);
        // Pale paint for hints in filled cells or on a solved board.
        Paint withSolution = new Paint();
        withSolution.setTextSize(gridSize * 0.9f);
        withSolution.setTypeface(typeface);
        withSolution.setFlags(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG
                | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        withSolution.setColor(Color.rgb(219, 190, 196));
        withSolution.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < board.getCellsCount(); ++i) {
            // Paint only valid clues
            int hint = board.getCellHint(i);
            // Negative hints mark cells without a clue and are skipped; 0 is a real clue and is
            // drawn.
            if (hint >= 0) {
                GenModelPosition position = board.getCellPosition(i);
                topLeft = new PointF(
                        margin + gridSize * position.getCol(),
                        margin + gridSize * position.getRow());

                // Cell texture clue, choose color
                String text = String.valueOf(hint);
                Paint textPaint = (showSolution || board.getIsHintFilled(i)) ? withSolution : whenEmpty;
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                // Centring uses the measured glyph bounds: with gridSize 20 and bounds 8 wide by
                // 10 high, the text starts at x 6 with its baseline at y 15 inside the cell.
                float x = gridSize / 2.0f - textBounds.width() / 2.0f;
                float y = gridSize / 2.0f + textBounds.height() / 2.0f;
                canvas.drawText(text, (int) (topLeft.x + x), (int) (topLeft.y + y), textPaint);
            }
        }
    }

    /**
     * Returns {small, large}; both slots stay null if either document fails to parse. The board's
     * longer side fills the thumbnail and the shorter side shrinks with it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Bitmap[] generatePuzzleThumbnails(String puzzle, String save) {
        // Allocate bitmap array
        Bitmap[] bitmap = new Bitmap[2];

        // Decode puzzle and save XML
        SAXParserFactory factory = SAXParserFactory.newInstance();
        final SliFormatData puzzleData;
        final SliFormatSave saveData;
        try {
            final SAXParser parser = factory.newSAXParser();
            final InputSource puzzleInput = new InputSource(new StringReader(puzzle));
            puzzleData = new SliFormatData();
            parser.parse(puzzleInput, puzzleData);
            final InputSource saveInput = new InputSource(new StringReader(save));
            saveData = new SliFormatSave();
            parser.parse(saveInput, saveData);
        } catch (final Exception error) {
            // Something is definitely wrong with the puzzle or save file
            StringWriter errors = new StringWriter();
            error.printStackTrace(new PrintWriter(errors, true));
            // The stack trace is captured as a string so the warning carries the full exception
            // details.
            Log.w("Volumes Manager: generateThumbnails SAX parser failed with error: %s",
                    String.format("Puzzle preview SAX parser failed\nException %s\n%s\n%s",
                            error.getClass().getName(), error.getMessage(), errors.toString()));
            // The array comes back with two null slots, letting callers detect failure without an
            // exception.
            return bitmap;
        }
        // The board model is built once from both parsed documents and reused for both thumbnail
        // sizes.
        SliModelBoard model = new SliModelBoard();
        model.init(puzzleData, saveData);

        // Get display metrics
        DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();

        // Define thumbnail size
        int thumbnailSize = (int) (44 * metrics.density);
        // Padding grows with whole density steps: 5 px at density 1, 7 px at density 2; a density
        // of 2.75 truncates to 2.
        int puzzlePadding = 3 + 2 * Math.max(1, (int) metrics.density);
        // The longer board side shares the space left after padding: a 10-column, 5-row board at
        // density 2 gets (88 - 7) / 10 = 8.1 px per cell.
        float gridSize = (float)(thumbnailSize - puzzlePadding) / Math.max(model.getColsCount(), model.getRowsCount());

        // Compute the puzzle size
        int puzzleWidth = model.getColsCount() >= model.getRowsCount() ? thumbnailSize :
                (int)(model.getColsCount() * gridSize + puzzlePadding);
        int puzzleHeight = model.getColsCount() <= model.getRowsCount() ? thumbnailSize :
                (int)(model.getRowsCount() * gridSize + puzzlePadding);

        // Create a canvas to paint in
        Bitmap thumbnail = Bitmap.createBitmap(metrics,
                puzzleWidth + (thumbnailSize - puzzleWidth) % 2, puzzleHeight + (thumbnailSize - puzzleHeight) % 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        // The rectangle ends at size - 1, the last pixel of the puzzle area, so the 1 px border
        // drawn later sits on the edge pixels; any added parity pixel stays transparent.
        Rect rect = new Rect(0, 0, puzzleWidth - 1, puzzleHeight - 1);
        canvas.drawColor(Color.TRANSPARENT);

        // Draw a white background
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // Paint the puzzle itself
        drawThumbnail(canvas, model, gridSize, 1.0f, (float)(puzzlePadding - 1) / 2);

        // Draw border
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(rect, paint);

        // Save small thumbnail
        bitmap[0] = thumbnail;

        // Large thumbnail size in pixels
        thumbnailSize = (int)(GenGraphicUtils.getPuzzleLargeThumbnailSize() * metrics.density);
        // Lines follow density but never drop below 1 px, e.g. 3 px at density 3.
        float lineWidth = Math.max(1.0f, metrics.density);
        // The margin is half a line plus half a cell, but at least 4 px; a 200 px thumbnail of a
        // 10-wide board with lineWidth 2 gives 1 + max(4, 10) = 11.
        float puzzleMargin = lineWidth * 0.5f +
                Math.max(4.0f, 0.5f * thumbnailSize / Math.max(model.getColsCount(), model.getRowsCount()));
        float largePuzzlePadding = 2.0f * puzzleMargin;
        // Both margins are removed before dividing: (200 - 22) / 10 = 17.8 px per cell.
        gridSize = (thumbnailSize - largePuzzlePadding) / Math.max(model.getColsCount(), model.getRowsCount());

        // Compute the original puzzle size
        puzzleWidth = model.getColsCount() >= model.getRowsCount() ? thumbnailSize :
                (int)(model.getColsCount() * gridSize + largePuzzlePadding);
        puzzleHeight = model.getColsCount() <= model.getRowsCount() ? thumbnailSize :
                (int)(model.getRowsCount() * gridSize + largePuzzlePadding);

        // Create a canvas to paint in
        thumbnail = Bitmap.createBitmap(metrics,
                puzzleWidth + (thumbnailSize - puzzleWidth) % 2, puzzleHeight + (thumbnailSize - puzzleHeight) % 2,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(thumbnail);
        rect = new Rect(0, 0, puzzleWidth - 1, puzzleHeight - 1);
        canvas.drawColor(Color.TRANSPARENT);

        // Draw a white background
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // Paint the puzzle
        drawThumbnail(canvas, model, gridSize, lineWidth, puzzleMargin - 1.0f + (int) lineWidth % 2);

        // Draw border
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The outer border stays 1 px wide even when grid lines are thicker.
        canvas.drawRect(rect, paint);

        // Save large thumbnail
        bitmap[1] = thumbnail;

        // Return bitmap array
        return bitmap;
    }

    // ----------------------------
    // SlitherlinkApplication - bundled volumes
    // ----------------------------
    @Override
    protected void builtinVolumes() throws ParserConfigurationException, IOException,
            SAXException, XPathExpressionException {
        // ===============
        // INTRO VOLUME 1
        // ===============
        Log.d("PARSING builtinVolumes");

        // Parsing and caching of the builtin volumes when needed
        AssetManager assetManager = getAssets();
        // One stream variable is reused for each volume's XML asset in turn.
        InputStream xmlData;
        // Collects every bundled volume in load order, whether rebuilt or reused, for ordering at
        // the end.
        ArrayList<GenVolumesManager.Volume> builtinVolumes = new ArrayList<>();
        boolean forceBundleVolumeReload;

        // Intro volume #1
        String builtin1020VolumeIdLowercase = "com.valvodex.Slitherlink.Vol.1020".toLowerCase(Locale.ROOT);
        GenVolumesManager.Volume builtin1020Volume =
                GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(builtin1020VolumeIdLowercase);
        // Intro volumes are also rebuilt when their stored order differs from 1020, not only when
        // absent or empty.
        forceBundleVolumeReload = builtin1020Volume == null || builtin1020Volume.getPuzzlesCount() == 0 ||
                builtin1020Volume.getOrder() != 1020;
        // The first-puzzle check runs only when the volume exists, because || stops at a true
        // forceBundleVolumeReload.
        if (forceBundleVolumeReload || builtin1020Volume.getPuzzleAtIndex(0) == null) {
            // An existing volume is refilled in place; a new one is created only when the lookup
            // found nothing.
            if (builtin1020Volume == null) {
                builtin1020Volume = GenVolumesManager.getSharedManager().
                        newVolume(builtin1020VolumeIdLowercase);
            }

            // Initialize volume
            builtin1020Volume.setName(getResources().getString(R.string.SliInternalVolumeName1020).replace(" - ", "\n"));
            // The announced count is set to 40 whatever number of puzzles the XML actually holds.
            builtin1020Volume.setInfoPuzzlesCount(40);
            // A missing image asset throws IOException out of builtinVolumes, unlike XML parse
            // errors below, which are caught.
            builtin1020Volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/Slitherlink.Vol.1020 - library.png")));
            builtin1020Volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/Slitherlink.Vol.1020 - puzzles.png")));

            // Read in the puzzles
            xmlData = assetManager.open("volumes/Slitherlink.Vol.1020 - Intro Pack 1.xml");
            try {
                // Marking as purchased, computing progress and storing in the family happen only
                // when parsing succeeds.
                GenInAppPurchaseManager.volumeParser(xmlData, builtin1020Volume);
                builtin1020Volume.setIsPurchased(true);
                builtin1020Volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(builtin1020Volume);
            } catch (Exception e) {
                // An error while parsing means that the assets are invalid, so only log it
                e.printStackTrace();
            }
        }
        // Added even if parsing failed, so the volume still takes part in ordering.
        builtinVolumes.add(builtin1020Volume);
        Log.i("volume %s with %d puzzles, total volumes = %d",
                builtin1020Volume.getVolumeId(),
                builtin1020Volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // Intro volume #2
        String builtin1040VolumeIdLowercase = "com.valvodex.Slitherlink.Vol.1040".toLowerCase(Locale.ROOT);
        GenVolumesManager.Volume builtin1040Volume =
                GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(builtin1040VolumeIdLowercase);
        // Same order rule as the first intro volume, checked against 1040.
        forceBundleVolumeReload = builtin1040Volume == null || builtin1040Volume.getPuzzlesCount() == 0 ||
                builtin1040Volume.getOrder() != 1040;
        if (forceBundleVolumeReload || builtin1040Volume.getPuzzleAtIndex(0) == null) {
            if (builtin1040Volume == null) {
                builtin1040Volume = GenVolumesManager.getSharedManager().
                        newVolume(builtin1040VolumeIdLowercase);
            }

            // Initialize volume
            builtin1040Volume.setName(getResources().getString(R.string.SliInternalVolumeName1040).replace(" - ", "\n"));
            builtin1040Volume.setInfoPuzzlesCount(40);
            builtin1040Volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/Slitherlink.Vol.1040 - library.png")));
            builtin1040Volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/Slitherlink.Vol.1040 - puzzles.png")));

            // Read in the puzzles
            xmlData = assetManager.open("volumes/Slitherlink.Vol.1040 - Intro Pack 2.xml");
            try {
                GenInAppPurchaseManager.volumeParser(xmlData, builtin1040Volume);
                builtin1040Volume.setIsPurchased(true);
                builtin1040Volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(builtin1040Volume);
            } catch (Exception e) {
                // An error while parsing means that the assets are invalid, so only log it
                e.printStackTrace();
            }
        }
        builtinVolumes.add(builtin1040Volume);
        Log.i("volume %s with %d puzzles, total volumes = %d",
                builtin1040Volume.getVolumeId(),
                builtin1040Volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // ===============
        // BUILTIN VOLUME 1
        // ===============
        String builtin1VolumeIdLowercase = "com.valvodex.Slitherlink.Vol.1".toLowerCase(Locale.ROOT);
        GenVolumesManager.Volume builtin1Volume =
                GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(builtin1VolumeIdLowercase);

        // Unlike the intro volumes, the order is not checked; only a missing, empty or first-null
        // volume is rebuilt.
        forceBundleVolumeReload = builtin1Volume == null || builtin1Volume.getPuzzlesCount() == 0;
        if (forceBundleVolumeReload || builtin1Volume.getPuzzleAtIndex(0) == null) {
            if (builtin1Volume == null) {
                builtin1Volume = GenVolumesManager.getSharedManager().
                        newVolume(builtin1VolumeIdLowercase);
            }

            // Initialize volume
            builtin1Volume.setName(getResources().getString(R.string.SliInternalVolumeName1).replace(" - ", "\n"));
            builtin1Volume.setInfoPuzzlesCount(40);
            builtin1Volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_01.png")));
            builtin1Volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_01.png")));

            // Read in the puzzles
            xmlData = assetManager.open("volumes/Slitherlink_Vol1.xml");
            try {
                GenInAppPurchaseManager.volumeParser(xmlData, builtin1Volume);
                builtin1Volume.setIsPurchased(true);
                builtin1Volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(builtin1Volume);
            } catch (Exception e) {
                // An error while parsing means that the assets are invalid, so only log it
                e.printStackTrace();
            }
        }
        builtinVolumes.add(builtin1Volume);
        Log.i("volume %s with %d puzzles, total volumes = %d",
                builtin1Volume.getVolumeId(),
                builtin1Volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // ===============
        // BUILTIN VOLUME 2
        // ===============
        String builtin2VolumeIdLowercase = "com.valvodex.Slitherlink.Vol.2".toLowerCase(Locale.ROOT);
        GenVolumesManager.Volume builtin2Volume =
                GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(builtin2VolumeIdLowercase);
        // Same reload rule as builtin volume 1.
        forceBundleVolumeReload = builtin2Volume == null || builtin2Volume.getPuzzlesCount() == 0;
        if (forceBundleVolumeReload || builtin2Volume.getPuzzleAtIndex(0) == null) {
            if (builtin2Volume == null) {
                builtin2Volume = GenVolumesManager.getSharedManager().
                        newVolume(builtin2VolumeIdLowercase);
            }

            // Initialize volume
            builtin2Volume.setName(getResources().getString(R.string.SliInternalVolumeName2).replace(" - ", "\n"));
            builtin2Volume.setInfoPuzzlesCount(40);
            builtin2Volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_02.png")));
            builtin2Volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_02.png")));

            // Read in the puzzles
            xmlData = assetManager.open("volumes/Slitherlink_Vol2.xml");
            try {
                GenInAppPurchaseManager.volumeParser(xmlData, builtin2Volume);
                builtin2Volume.setIsPurchased(true);
                builtin2Volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(builtin2Volume);
            } catch (Exception e) {
                // An error while parsing means that the assets are invalid, so only log it
                e.printStackTrace();
            }
        }
        builtinVolumes.add(builtin2Volume);
        Log.i("volume %s with %d puzzles, total volumes = %d",
                builtin2Volume.getVolumeId(),
                builtin2Volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // ===============
        // BUILTIN VOLUME 3
        // ===============
        String builtin3VolumeIdLowercase = "com.valvodex.Slitherlink.Vol.3".toLowerCase(Locale.ROOT);
        GenVolumesManager.Volume builtin3Volume =
                GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(builtin3VolumeIdLowercase);
        // Same reload rule as builtin volume 1.
        forceBundleVolumeReload = builtin3Volume == null || builtin3Volume.getPuzzlesCount() == 0;
        if (forceBundleVolumeReload || builtin3Volume.getPuzzleAtIndex(0) == null) {
            if (builtin3Volume == null) {
                builtin3Volume = GenVolumesManager.getSharedManager().
                        newVolume(builtin3VolumeIdLowercase);
            }

            // Initialize volume
            builtin3Volume.setName(getResources().getString(R.string.SliInternalVolumeName3).replace(" - ", "\n"));
            builtin3Volume.setInfoPuzzlesCount(40);
            builtin3Volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_03.png")));
            builtin3Volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_03.png")));

            // Read in the puzzles
            xmlData = assetManager.open("volumes/Slitherlink_Vol3.xml");
            try {
                GenInAppPurchaseManager.volumeParser(xmlData, builtin3Volume);
                builtin3Volume.setIsPurchased(true);
                builtin3Volume.calculateProgress();
                GenVolumesManager.getSharedManager().getFamily().updateVolume(builtin3Volume);
            } catch (Exception e) {
                // An error while parsing means that the assets are invalid, so only log it
                e.printStackTrace();
            }
        }
        // Last of the five volumes collected for ordering: two intro packs followed by three
        // numbered volumes.
        builtinVolumes.add(builtin3Volume);
        Log.i("volume %s with %d puzzles, total volumes = %d",
                builtin3Volume.getVolumeId(),
                builtin3Volume.getPuzzles().size(),
                GenVolumesManager.getSharedManager().getFamily().getVolumes().size());

        // Setup builtin volumes
        builtinVolumesCount = 3;

        // Update all bundled volumes orders
        orderBuiltinVolumes(builtinVolumes);
    }
}
