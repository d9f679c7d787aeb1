/*
 * Counts launches and significant events in a private preferences file and stamps the first-use
 * time on the very first count. After each count, if the caller allows it, the stored counts and
 * times are checked against the static thresholds, the delegate is asked, and a three-button
 * dialog is shown on the application's current activity. The dialog's buttons write back to the
 * same preferences. Thresholds and the delegate are static and shared, so set them before the
 * first count: unset thresholds are 0, which lets the very first allowed count prompt.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The rating prompt. Counts uses (appLaunched) and significant events (userDidSignificantEvent)
 * and the days since the first use; when every threshold is reached (and, after "remind later",
 * timeBeforeReminding days have passed) and the delegate agrees, it shows the rate / remind later
 * / no thanks dialog on the current activity. Rating or declining starts the counts again.
 * Counts are kept in the preferences "Appirater".
 */
public class Appirater {
    /**
     * The one instance handed to every delegate callback; all state lives in static fields and
     * preferences.
     */
    private static final Appirater shared = new Appirater();
    /**
     * Milliseconds per day, 86,400,000; the final long factor makes the products with the day
     * thresholds long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static int usesUntilPrompt, daysUntilPrompt, sigEventsUntilPrompt, timeBeforeReminding;
    private static AppiraterDelegate delegate;

    public static void setUsesUntilPrompt(int uses) {
        usesUntilPrompt = uses;
    }

    public static void setDaysUntilPrompt(int days) {
        daysUntilPrompt = days;
    }

    public static void setSigEventsUntilPrompt(int events) {
        sigEventsUntilPrompt = events;
    }

    /** Days after "remind later" before the next prompt. */
    public static void setTimeBeforeReminding(int days) {
        timeBeforeReminding = days;
    }

    public static void setDelegate(AppiraterDelegate appiraterDelegate) {
        delegate = appiraterDelegate;
    }

    public static void appLaunched(boolean canPromptForRating) {
        count("uses", canPromptForRating);
    }

    /** E.g. a puzzle solved. */
    public static void userDidSignificantEvent(boolean canPromptForRating) {
        count("sigEvents", canPromptForRating);
    }

    private static SharedPreferences preferences() {
        return GenericApplication.getAppContext().getSharedPreferences("Appirater", Context.MODE_PRIVATE);
    }

    /**
     * getLong with now as default keeps an existing firstUse and writes now only when none is
     * stored yet. Both values go out in one apply, which updates the in-memory preferences at
     * once, so ratingConditionsMet below already sees the new count.
     */
    private static void count(String key, boolean canPrompt) {
        SharedPreferences preferences = preferences();
        long now = System.currentTimeMillis();
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1)
                .putLong("firstUse", preferences.getLong("firstUse", now)).apply();
        // The delegate is asked only once the thresholds pass, so it is not consulted on every
        // count.
        if (canPrompt && ratingConditionsMet() && (delegate == null || delegate.appiraterShouldDisplayAlert(shared))) {
            showRatingAlert();
        }
    }

    private static boolean ratingConditionsMet() {
        SharedPreferences preferences = preferences();
        long now = System.currentTimeMillis();
        // With usesUntilPrompt 5 and daysUntilPrompt 3, the fifth launch passes once three days
        // have gone by since firstUse. With no remindLater stored, the default 0 makes the last
        // test pass.
        return preferences.getInt("uses", 0) >= usesUntilPrompt
                && preferences.getInt("sigEvents", 0) >= sigEventsUntilPrompt
                && now - preferences.getLong("firstUse", now) >= daysUntilPrompt * DAY
                && now - preferences.getLong("remindLater", 0) >= timeBeforeReminding * DAY;
    }

    private static void showRatingAlert() {
        Activity activity = GenericApplication.getCurrentActivity();
        // With no activity, nothing is shown but the counts stay, so a later count checks again.
        if (activity == null) {
            return;
        }
        String name = GenAppUtils.getFamilyName();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.AppiraterTitle, name))
                .setMessage(activity.getString(R.string.AppiraterMessage, name))
                .setPositiveButton(activity.getString(R.string.AppiraterRateButton, name), (dialog, which) -> {
                    // Clearing drops uses, sigEvents, firstUse and remindLater, so counting
                    // restarts from zero and firstUse is stamped again on the next count.
                    preferences().edit().clear().apply();
                    // Opens the store page for this app's package name.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    if (delegate != null) {
                        delegate.appiraterDidOptToRate(shared);
                    }
                })
                .setNeutralButton(R.string.AppiraterRateLater, (dialog, which) ->
                        preferences().edit().putLong("remindLater", System.currentTimeMillis()).apply())
                .setNegativeButton(R.string.AppiraterCancelButton, (dialog, which) -> {
                    // Declining resets everything exactly like rating, so the prompt can come back
                    // after the thresholds are reached again.
                    preferences().edit().clear().apply();
                    if (delegate != null) {
                        delegate.appiraterDidDeclineToRate(shared);
                    }
                })
                .show();
    }
}
