/*
 * Puzzle screen that keeps the generic puzzle activity behaviour and, after the parent's setup,
 * asks the window to jump-cut instead of animating when the device rotates.
 */
package com.valvodex.slitherlink;

import android.os.Bundle;
import android.view.WindowManager;

import com.valvodex.generic.GenPuzzleActivity;

public class SliPuzzleActivity extends GenPuzzleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while changing the window attributes is swallowed, so the screen still opens
        // without the rotation setting.
        try {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            getWindow().setAttributes(attrs);
        } catch (Exception exception) {
        }
    }
}
