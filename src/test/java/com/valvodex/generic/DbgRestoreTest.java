package com.valvodex.generic;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DbgRestoreTest {
    @Test
    public void dbg() throws Exception {
        GenSettingsRestoreActivity restore = Robolectric.buildActivity(GenSettingsRestoreActivity.class).setup().get();
        System.out.println("DBG current " + GenericApplication.getCurrentActivity());
        restore.findViewById(R.id.progressRestoreButton).performClick();
        for (int i = 0; i < 50; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("DBG current " + GenericApplication.getCurrentActivity());
        System.out.println("DBG dialog " + ShadowDialog.getLatestDialog());
        System.out.println("DBG act " + shadowOf(restore).peekNextStartedActivity());
        System.out.println("DBG app " + shadowOf(restore.getApplication()).peekNextStartedActivity());
        System.out.println("DBG res " + shadowOf(restore).getNextStartedActivityForResult());
    }
}
