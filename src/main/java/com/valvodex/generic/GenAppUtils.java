package com.valvodex.generic;

import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatDelegate;

/** Server URLs and device facts. */
public class GenAppUtils {

    /** relative itself if it starts with "http", else the configured server address + relative. */
    public static String getFullServerURL(String relative) {
        return relative.startsWith("http") ? relative : GenConfigurationManager.getSharedManager().getServerAddress() + relative;
    }

    public static String getCatalogURL() {
        return getFullServerURL("catalog.aspx?app=" + getFamilyName());
    }

    /** "Slitherlink"; also the name of the user defaults. */
    public static String getFamilyName() {
        return GenericApplication.getAppContext().getString(R.string.GenFamilyName);
    }

    /** A smallest width of 600 dp or more. */
    public static boolean isDeviceTablet() {
        return GenericApplication.getAppResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** "tablet" or "phone". */
    public static String getDeviceType() {
        return isDeviceTablet() ? "tablet" : "phone";
    }

    public static float getDeviceDensity() {
        return getDisplayMetrics().density;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return GenericApplication.getAppResources().getDisplayMetrics();
    }

    /** An AppCompatDelegate.MODE_NIGHT_* value. */
    public static int getAppDarkMode() {
        return AppCompatDelegate.getDefaultNightMode();
    }

    public static void setAppDarkMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
