package com.valvodex.generic;

import android.graphics.Color;

public class GenGraphicUtils {

    /**
     * The color of a line of the given width (under one pixel) drawn one pixel wide: each channel
     * moves towards white by (1 - width) * percent %, e.g. black at width 0.5 and 90 % gives gray 114.
     */
    public static int makeGrayColorLighter(int color, float width, int percent) {
        float lighter = (1 - Math.max(0, Math.min(1, width))) * percent / 100f;
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * lighter),
                (int) (Color.green(color) + (255 - Color.green(color)) * lighter),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * lighter));
    }

    /** Side of a puzzle's large thumbnail, in dp. */
    public static int getPuzzleLargeThumbnailSize() {
        return 100;
    }
}
