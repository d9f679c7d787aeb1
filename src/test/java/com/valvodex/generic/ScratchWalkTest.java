package com.valvodex.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.valvodex.stubs.ContentServerStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** QA scratch walk (throw-away). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchWalkTest {
    static final String OUT = "/tmp/qa/";
    static final String VOL = "com.valvodex.slitherlink.vol.";
    ContentServerStub server;
    Application app;
    ActivityController<? extends Activity> mainController;
    GenMainActivity main;
    String prefix = "";

    // ------------------------------------------------------------------ helpers
    static void p(String s) {
        System.out.println("QA| " + s);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean await(String what, BooleanSupplier c) {
        for (int i = 0; i < 800 && !c.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        boolean ok = c.getAsBoolean();
        if (!ok) p("TIMEOUT waiting for " + what);
        return ok;
    }

    void step(String name, Runnable r) {
        p("==== STEP " + name);
        try {
            r.run();
        } catch (Throwable t) {
            p("STEP FAILED " + name + ": " + t);
            t.printStackTrace(System.out);
        }
    }

    void shot(View root, String name) {
        if (root.getWidth() == 0) {
            int w = root.getResources().getDisplayMetrics().widthPixels;
            int h = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        root.draw(new Canvas(bitmap));
        File file = new File(OUT + prefix + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        p("screenshot " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        print(root, "  ", root);
        check(root, root, bitmap, name);
    }

    void shot(Activity a, String name) {
        idle();
        p("activity " + a.getClass().getSimpleName() + " title='" + a.getTitle() + "'");
        shot(a.getWindow().getDecorView(), name);
    }

    void shotDialog(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) {
            p("no dialog for " + name);
            return;
        }
        p("dialog " + d.getClass().getSimpleName() + " showing=" + d.isShowing());
        shot(d.getWindow().getDecorView(), name);
    }

    static void print(View view, String indent, View root) {
        if (view.getVisibility() != View.VISIBLE) return;
        String desc = view.getClass().getSimpleName();
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        if (view instanceof TextView) {
            desc += " '" + ((TextView) view).getText().toString().replace("\n", " / ") + "'";
        }
        if (view.getContentDescription() != null) desc += " cd='" + view.getContentDescription() + "'";
        desc += " @" + loc[0] + "," + loc[1] + " " + view.getWidth() + "x" + view.getHeight();
        if (view instanceof TextView || view instanceof ImageButton || view instanceof android.widget.ImageView
                || view instanceof ListView) {
            System.out.println("QA|" + indent + desc);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ", root);
            }
        }
    }

    static double lum(int c) {
        double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }

    static double contrast(int a, int b) {
        double l1 = lum(a), l2 = lum(b);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    static boolean shown(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    void check(View view, View root, Bitmap bmp, String shot) {
        if (!shown(view)) return;
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        Rect r = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
        if (view.getWidth() > 0 && view.getHeight() > 0
                && (r.right > root.getWidth() + 1 || r.bottom > root.getHeight() + 1 || r.left < -1 || r.top < -1)) {
            // in scrolling containers this is normal; report anyway for the visible ones
            if (view instanceof TextView && !(view.getParent() instanceof ListView))
                p("[" + shot + "] OUT OF WINDOW: " + view.getClass().getSimpleName() + " " + txt(view) + " " + r);
        }
        if (view instanceof Button || view instanceof ImageButton) {
            boolean labelled = (view instanceof TextView && ((TextView) view).getText().length() > 0)
                    || (view.getContentDescription() != null && view.getContentDescription().length() > 0);
            if (!labelled) p("[" + shot + "] UNLABELLED BUTTON " + view.getClass().getSimpleName() + " id=" + idName(view) + " " + r);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getWidth() > 0) {
            TextView tv = (TextView) view;
            android.text.Layout layout = tv.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                int avail = tv.getHeight() - tv.getTotalPaddingTop() - tv.getTotalPaddingBottom();
                if (layout.getHeight() > avail + 2 && !(tv.getParent() instanceof ListView && false)) {
                    p("[" + shot + "] CLIPPED (height) " + txt(tv) + " needs " + layout.getHeight() + " has " + avail);
                }
                for (int i = 0; i < lines; i++) {
                    if (layout.getEllipsisCount(i) > 0) p("[" + shot + "] ELLIPSIZED " + txt(tv));
                }
                float w = layout.getLineWidth(0);
                int availW = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
                if (lines == 1 && w > availW + 2) p("[" + shot + "] CLIPPED (width) " + txt(tv) + " needs " + w + " has " + availW);
            }
            // contrast: dominant colour of the view's area in the bitmap vs text colour
            Rect c = new Rect(r);
            if (c.intersect(0, 0, bmp.getWidth(), bmp.getHeight()) && c.width() > 2 && c.height() > 2) {
                Map<Integer, Integer> counts = new HashMap<>();
                for (int y = c.top; y < c.bottom; y += 1) for (int x = c.left; x < c.right; x += 1) {
                    counts.merge(bmp.getPixel(x, y), 1, Integer::sum);
                }
                int bg = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                int fg = tv.getCurrentTextColor();
                int a = Color.alpha(fg);
                int blended = Color.rgb((Color.red(fg) * a + Color.red(bg) * (255 - a)) / 255,
                        (Color.green(fg) * a + Color.green(bg) * (255 - a)) / 255, (Color.blue(fg) * a + Color.blue(bg) * (255 - a)) / 255);
                double cr = contrast(blended, bg);
                if (cr < 4.5) p(String.format("[%s] LOW CONTRAST %.2f text=#%08X bg=#%08X %s", shot, cr, fg, bg, txt(tv)));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            // sibling overlap (not in FrameLayouts / lists, where stacking is by design)
            if (!(g instanceof android.widget.FrameLayout) && !(g instanceof android.widget.AbsListView)) {
                List<View> kids = new ArrayList<>();
                for (int i = 0; i < g.getChildCount(); i++) if (shown(g.getChildAt(i)) && g.getChildAt(i).getWidth() > 0 && g.getChildAt(i).getHeight() > 0) kids.add(g.getChildAt(i));
                for (int i = 0; i < kids.size(); i++) for (int j = i + 1; j < kids.size(); j++) {
                    Rect a = new Rect(), b = new Rect();
                    kids.get(i).getHitRect(a);
                    kids.get(j).getHitRect(b);
                    if (Rect.intersects(a, b) && a.intersect(b) && a.width() > 1 && a.height() > 1)
                        p("[" + shot + "] OVERLAP in " + g.getClass().getSimpleName() + ": " + desc(kids.get(i)) + " & " + desc(kids.get(j)));
                }
            }
            for (int i = 0; i < g.getChildCount(); i++) check(g.getChildAt(i), root, bmp, shot);
        }
    }

    static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "none" : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "" + v.getId();
        }
    }

    static String txt(View v) {
        return v.getClass().getSimpleName() + "('" + (v instanceof TextView ? ((TextView) v).getText() : "") + "' id=" + idName(v) + ")";
    }

    static String desc(View v) {
        Rect r = new Rect();
        v.getHitRect(r);
        return txt(v) + r;
    }

    /** Starts the next activity started from 'from' (plain start), returns its controller. */
    ActivityController<? extends Activity> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            p("no started activity from " + from.getClass().getSimpleName());
            return null;
        }
        p("started: " + next.getComponent().getClassName() + " extras=" + next.getExtras());
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    ListView list(View root, int index) {
        List<ListView> lists = new ArrayList<>();
        collect(root, ListView.class, lists);
        p("visible lists: " + lists.size());
        return lists.get(index);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> void collect(View v, Class<T> c, List<T> out) {
        if (!shown(v)) return;
        if (c.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
    }

    static int rowOf(ListView lv, String volumeIdOrText) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object row = lv.getAdapter().getItem(i);
            if (row instanceof GenVolumesManager.Volume && ((GenVolumesManager.Volume) row).getVolumeId().equals(volumeIdOrText)) return i;
            if (row instanceof GenVolumesManager.Volume && ((GenVolumesManager.Volume) row).getName().equals(volumeIdOrText)) return i;
        }
        return -1;
    }

    static void listRows(ListView lv) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object row = lv.getAdapter().getItem(i);
            p("  row " + i + ": " + (row instanceof GenVolumesManager.Volume ? ((GenVolumesManager.Volume) row).getVolumeId() + " '"
                    + ((GenVolumesManager.Volume) row).getName() + "' purchased=" + ((GenVolumesManager.Volume) row).getIsPurchased()
                    + " free=" + ((GenVolumesManager.Volume) row).getIsFree() + " missing=" + ((GenVolumesManager.Volume) row).getIsMissing()
                    + " price=" + ((GenVolumesManager.Volume) row).getPrice() : row));
        }
    }

    static void tapRow(ListView lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
    }

    static void longTapRow(ListView lv, int pos) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, lv.getAdapter().getItemId(pos));
    }

    void startApp() {
        try {
            new File(OUT).mkdirs();
            ShadowLog.stream = System.out;
            server = ContentServerStub.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        app = RuntimeEnvironment.getApplication();
        GenericApplication.getUserDefaults().edit().putString("GenServerAddress", "http://127.0.0.1:" + server.getPort() + "/").commit();
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash;
        try {
            splash = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        shot(splash.get(), "00_splash");
        idleFor(1100);
        mainController = follow(splash.get());
        splash.pause().stop().destroy();
        main = (GenMainActivity) mainController.get();
    }

    void waitSync() {
        await("catalog sync", () -> GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 6) != null
                && GenInAppPurchaseManager.getSharedManager().getCatalogUpdateState() == GenInAppPurchaseManager.CatalogUpdateState.kIdle
                && !GenInAppPurchaseManager.getSharedManager().isDownloadingProducts());
    }

    /** Runs a child screen started with a result, hands its result back to main. */
    interface Act {
        void run(Activity a);
    }

    void childForResult(Activity parent, ActivityController<? extends Activity> parentController, String name, Act act) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null) {
            p("nothing started for result from " + parent.getClass().getSimpleName());
            return;
        }
        p("started for result: " + started.intent.getComponent().getClassName() + " rc=" + started.requestCode);
        parentController.pause();
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
            if (name != null) shot(c.get(), name);
            act.run(c.get());
            p("child finishing=" + c.get().isFinishing() + " result=" + shadowOf(c.get()).getResultCode());
            shadowOf(parent).receiveResult(started.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            c.pause().stop().destroy();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        parentController.resume();
        idle();
    }

    // ------------------------------------------------------------------ the walk
    @Test
    public void walk() {
        startApp();
        step("library", () -> {
            idleFor(600);
            waitSync();
            shot(main, "01_library");
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            listRows(lv);
        });
        step("puzzle list", () -> {
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            tapRow(lv, 1); // first volume row (after header)
            idle();
            shot(main, "02_puzzles");
        });
        step("puzzle screen", () -> {
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            p("puzzle rows: " + lv.getAdapter().getCount());
            tapRow(lv, 0);
            idle();
            ActivityController<? extends Activity> c = follow(main);
            shot(c.get(), "03_puzzle");
            c.pause().stop().destroy();
            mainController.resume();
            idle();
        });
        step("back to library + long tap info", () -> {
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
            shot(main, "04_library_after_back");
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            longTapRow(lv, 1);
            idle();
            shot(main, "05_volume_info_owned");
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
        });
        step("shop", () -> {
            main.findViewById(R.id.navigation_shop).performClick();
            idle();
            shot(main, "06_shop_first");
            waitSync();
            idleFor(100);
            shot(main, "07_shop_synced");
            listRows(list(main.findViewById(R.id.main_content), 0));
        });
        step("sort", () -> {
            main.getSupportActionBar().getCustomView().findViewById(R.id.sortButton).performClick();
            childForResult(main, mainController, "08_sort", a -> {
                ListView lv = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
                p("sort checked=" + lv.getCheckedItemPosition());
                shadowOf(lv).performItemClick(4); // price
            });
            shot(main, "09_shop_sorted_price");
            listRows(list(main.findViewById(R.id.main_content), 0));
        });
        step("filter", () -> {
            main.getSupportActionBar().getCustomView().findViewById(R.id.filterButton).performClick();
            childForResult(main, mainController, "10_filter", a -> {
                ListView lv = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
                p("filter checked=" + lv.getCheckedItemPosition());
                shadowOf(lv).performItemClick(2); // free
            });
            shot(main, "11_shop_filter_free");
            listRows(list(main.findViewById(R.id.main_content), 0));
            main.getSupportActionBar().getCustomView().findViewById(R.id.filterButton).performClick();
            childForResult(main, mainController, null, a -> {
                ListView lv = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
                shadowOf(lv).performItemClick(0); // all
            });
            listRows(list(main.findViewById(R.id.main_content), 0));
        });
        step("paid volume info + wish + purchase", () -> {
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            int row = rowOf(lv, VOL + 5);
            p("vol5 row " + row);
            tapRow(lv, row + lv.getHeaderViewsCount());
            idle();
            shot(main, "12_info_paid");
            List<Button> buttons = new ArrayList<>();
            collect(main.findViewById(R.id.volumeInfoButtons), Button.class, buttons);
            for (Button b : buttons) p("button: " + b.getText());
            for (Button b : buttons) if (b.getText().toString().contains("wishlist")) b.performClick();
            idle();
            shot(main, "13_info_paid_wished");
            buttons.clear();
            collect(main.findViewById(R.id.volumeInfoButtons), Button.class, buttons);
            for (Button b : buttons) if (b.getText().toString().startsWith("Buy")) b.performClick();
            shotDialog("14_purchase_wait");
            await("purchase end", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof GenProgressDialog));
            idle();
            shotDialog("15_purchase_alert");
            p("vol5 purchased=" + GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 5).getIsPurchased());
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof android.app.AlertDialog) {
                p("alert message: " + shadowOf((android.app.AlertDialog) d).getMessage() + " title: " + shadowOf((android.app.AlertDialog) d).getTitle());
                ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
            shot(main, "16_info_after_purchase");
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
        });
        step("wishlist", () -> {
            main.getSupportActionBar().getCustomView().findViewById(R.id.customActionButton).performClick();
            idle();
            shot(main, "17_wishlist");
            listRows(list(main.findViewById(R.id.main_content), 0));
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
            shot(main, "18_shop_after_wishlist_back");
        });
        step("download free", () -> {
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            int row = rowOf(lv, VOL + 4);
            tapRow(lv, row + lv.getHeaderViewsCount());
            idle();
            shot(main, "19_info_free");
            List<Button> buttons = new ArrayList<>();
            collect(main.findViewById(R.id.volumeInfoButtons), Button.class, buttons);
            for (Button b : buttons) p("button: " + b.getText());
            for (Button b : buttons) if (b.getText().toString().equals("Download")) b.performClick();
            shotDialog("20_download_wait");
            await("download", () -> !GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(VOL + 4).getIsMissing()
                    && !((GenericFragmentContainer) main.getTopContainer()).isShowingWaitDialog());
            idle();
            shot(main, "21_info_free_downloaded");
            buttons.clear();
            collect(main.findViewById(R.id.volumeInfoButtons), Button.class, buttons);
            for (Button b : buttons) p("button after: " + b.getText());
        });
        step("library after download", () -> {
            main.findViewById(R.id.navigation_library).performClick();
            idle();
            shot(main, "22_library_after_download");
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            listRows(lv);
            int row = rowOf(lv, VOL + 4);
            tapRow(lv, row + lv.getHeaderViewsCount());
            idle();
            shot(main, "23_puzzles_vol4");
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
        });
        step("settings", () -> {
            main.findViewById(R.id.navigation_settings).performClick();
            ActivityController<? extends Activity> settings = follow(main);
            mainController.pause();
            shot(settings.get(), "24_settings");
            ViewGroup layout = settings.get().findViewById(R.id.settingsListLayout);
            // toggle show time
            layout.getChildAt(1).performClick();
            idle();
            shot(settings.get(), "25_settings_showtime_toggled");
            // auto backup
            layout.getChildAt(3).performClick();
            ActivityController<? extends Activity> ab = follow(settings.get());
            settings.pause();
            shot(ab.get(), "26_autobackup");
            ab.pause().stop().destroy();
            settings.resume();
            // restore
            layout = settings.get().findViewById(R.id.settingsListLayout);
            layout.getChildAt(4).performClick();
            ActivityController<? extends Activity> rc = follow(settings.get());
            settings.pause();
            restore(rc);
            settings.resume();
            idle();
            // dark mode
            layout = settings.get().findViewById(R.id.settingsListLayout);
            layout.getChildAt(2).performClick();
            idle();
            shotDialog("40_darkmode_dialog");
            Dialog d = ShadowDialog.getLatestDialog();
            ListView lv = ((android.app.AlertDialog) d).getListView();
            lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
            idle();
            p("settings activity recreated? " + settings.get().isDestroyed() + " night mode=" + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()
                    + " uiMode=" + settings.get().getResources().getConfiguration().uiMode);
            shot(settings.get(), "41_settings_dark");
            settings.pause().stop();
            mainController.resume();
            idle();
            shot(main, "42_main_dark");
        });
        step("main dark recreated", () -> {
            ActivityController<GenMainActivity> c2 = Robolectric.buildActivity(GenMainActivity.class).setup();
            idle();
            shot(c2.get(), "43_main_dark_new");
            c2.get().findViewById(R.id.navigation_shop).performClick();
            idle();
            shot(c2.get(), "44_shop_dark_new");
        });
        server.stop();
    }

    void restore(ActivityController<? extends Activity> rc) {
        GenSettingsRestoreActivity r = (GenSettingsRestoreActivity) rc.get();
        shot(r, "30_restore");
        step("restore: account button", () -> {
            r.findViewById(R.id.manageAccountsButton).performClick();
            childForResult(r, rc, null, a -> { });
            idle();
            shot(r, "31_restore_signed_in");
        });
        step("restore purchases", () -> {
            r.findViewById(R.id.restorePurchasesButton).performClick();
            idle();
            shotDialog("32_restore_purchases_progress");
            await("restore purchases alert", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof GenProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
            shotDialog("33_restore_purchases_alert");
            Dialog d = ShadowDialog.getLatestDialog();
            p("alert: " + shadowOf((android.app.AlertDialog) d).getTitle() + " / " + shadowOf((android.app.AlertDialog) d).getMessage());
            d.dismiss();
            idle();
        });
        step("restore progress (no backup yet)", () -> {
            r.findViewById(R.id.progressRestoreButton).performClick();
            idle();
            shot(r, "34_restore_progress_spinner");
            await("backups list or alert", () -> shadowOf(r).peekNextStartedActivityForResult() != null
                    || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            if (shadowOf(r).peekNextStartedActivityForResult() != null) {
                childForResult(r, rc, "35_backups_list_empty", a -> { });
            } else {
                shotDialog("35_restore_progress_alert");
                ShadowDialog.getLatestDialog().dismiss();
            }
            idle();
        });
        step("restore progress (with backup)", () -> {
            GenCloudBackupManager.getSharedManager().setAutoBackupInterval(86400L);
            GenCloudBackupManager.getSharedManager().performTimedActions();
            await("backup", () -> !GenGoogleDriveManager.getSharedManager().getDrive().list().isEmpty());
            r.findViewById(R.id.progressRestoreButton).performClick();
            await("backups list", () -> shadowOf(r).peekNextStartedActivityForResult() != null);
            childForResult(r, rc, "36_backups_list", a -> a.<ViewGroup>findViewById(R.id.settingsListLayout).getChildAt(0).performClick());
            shotDialog("37_restore_progress_dialog");
            await("restore alert", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof GenProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
            shotDialog("38_restore_progress_alert");
            Dialog d = ShadowDialog.getLatestDialog();
            p("alert: " + shadowOf((android.app.AlertDialog) d).getTitle() + " / " + shadowOf((android.app.AlertDialog) d).getMessage());
            d.dismiss();
            idle();
            shot(r, "39_restore_after");
        });
        rc.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoPane() {
        prefix = "L_";
        startApp();
        step("two-pane library", () -> {
            idleFor(600);
            waitSync();
            shot(main, "01_library");
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            tapRow(lv, 2);
            idle();
            shot(main, "02_library_second");
            longTapRow(lv, 1);
            idle();
            shot(main, "03_library_info");
            ListView puzzles;
            List<ListView> lists = new ArrayList<>();
            collect(main.findViewById(R.id.main_content), ListView.class, lists);
            p("lists " + lists.size());
        });
        step("two-pane puzzle tap", () -> {
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            tapRow(lv, 1);
            idle();
            List<ListView> lists = new ArrayList<>();
            collect(main.findViewById(R.id.main_content), ListView.class, lists);
            if (lists.size() > 1) {
                tapRow(lists.get(1), 0);
                idle();
                ActivityController<? extends Activity> c = follow(main);
                if (c != null) {
                    shot(c.get(), "04_puzzle");
                    c.pause().stop().destroy();
                }
            }
        });
        step("two-pane shop", () -> {
            main.findViewById(R.id.navigation_shop).performClick();
            idle();
            waitSync();
            idleFor(100);
            shot(main, "05_shop");
            ListView lv = list(main.findViewById(R.id.main_content), 0);
            int row = rowOf(lv, VOL + 5);
            tapRow(lv, row + 1);
            idle();
            shot(main, "06_shop_vol5");
        });
        server.stop();
    }
}
