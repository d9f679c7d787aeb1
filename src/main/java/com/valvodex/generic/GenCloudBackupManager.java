/*
 * Every public Drive operation first runs checkCloud; on failure it posts the error to the
 * callback without touching Drive. Otherwise the data is built or the Drive handle is taken on the
 * calling thread. The blocking Drive call then runs on a single background executor, and the
 * result is posted back through the main-thread handler. A restore downloads on the executor but
 * applies the JSON on the main thread. restoreStep is shared state: reportStep sets it and cleanup
 * empties it. Auto-backup timing lives in the user defaults under the three keys below.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.stub.DriveStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backs up the user's progress to the signed-in account's Drive (GenGoogleDriveManager) and restores
 * it. A backup is one JSON file named after the device:
 * {"volumes": {volumeId: {"wish": b, "archived": b, "saves": {puzzleId: save XML}}},
 *  "settings": {key: [type, value]}}   (settings = the "Cocos2dxPrefsFile" preferences)
 * Purchases are not part of it: they come from the store. Drive calls run on a background thread;
 * callbacks come on the main thread. Times are seconds since the epoch; intervals are seconds.
 */
public class GenCloudBackupManager {

    /**
     * progress runs from 0 to 1; a restore reports 0, 0.33, 0.67 and finally 1.
     */
    public interface ProgressCallback {
        void onProgress(String message, float progress);
    }

    /**
     * On an error, records is an empty list, never null.
     */
    public interface RetrieveCallback {
        void onRetrieved(ArrayList<GenCloudBackupItem> records, GenCloudBackupManagerErrors error);
    }

    public interface CompletionCallback {
        void onCompleted(GenCloudBackupManagerErrors error);
    }

    /**
     * The interval and the last-backup time are stored in seconds.
     */
    private static final String KEY_INTERVAL = "AutoBackupInterval", KEY_SUGGEST_TIME = "AutoBackupSuggestTime",
            KEY_LAST_BACKUP = "AutoBackupLastTime";

    private static GenCloudBackupManager shared = null;
    /**
     * A single thread, so Drive calls queue up and run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every callback is posted here, so it runs on the main thread after the calling method has
     * returned.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String restoreStep = "";

    public static GenCloudBackupManager getSharedManager() {
        if (shared == null) {
            shared = new GenCloudBackupManager();
        }
        return shared;
    }

    /** Long.MAX_VALUE means auto backup is off (the default). */
    public long getAutoBackupInterval() {
        return GenericApplication.getUserDefaults().getLong(KEY_INTERVAL, Long.MAX_VALUE);
    }

    public void setAutoBackupInterval(long seconds) {
        GenericApplication.getUserDefaults().edit().putLong(KEY_INTERVAL, seconds).apply();
    }

    public long getAutoBackupSuggestTime() {
        return GenericApplication.getUserDefaults().getLong(KEY_SUGGEST_TIME, 0);
    }

    public void setAutoBackupSuggestTime(long epochSeconds) {
        GenericApplication.getUserDefaults().edit().putLong(KEY_SUGGEST_TIME, epochSeconds).apply();
    }

    public boolean isReady() {
        // Checks the account and the Drive permission but not the network, unlike checkCloud.
        return GenGoogleDriveManager.getSharedManager().getAccountEmail() != null && GenGoogleDriveManager.getSharedManager().hasPermissions();
    }

    public String userAccountEmail() {
        return GenGoogleDriveManager.getSharedManager().getAccountEmail();
    }

    /** The step a restore is at, or failed at. */
    public String getRestoreStep() {
        return restoreStep;
    }

    public void cleanup() {
        // Resets only the step text; it does not stop a restore that is running.
        restoreStep = "";
    }

    /** Writes a backup once the auto-backup interval has passed since the last one. */
    public void performTimedActions() {
        // Seconds since the epoch, matching the stored last-backup time.
        final long now = new Date().getTime() / 1000;
        // With auto backup off, the interval never passes.
        if (isReady() && now - GenericApplication.getUserDefaults().getLong(KEY_LAST_BACKUP, 0) >= getAutoBackupInterval()) {
            // The stamp is the now captured before the upload and is written only on success, so a
            // failed backup is retried on the next call.
            backupWithCompletion(error -> {
                if (error == GenCloudBackupManagerErrors.Success) {
                    GenericApplication.getUserDefaults().edit().putLong(KEY_LAST_BACKUP, now).apply();
                }
            });
        }
    }

    /**
     * The network counts as down only while the network manager is monitoring; otherwise this
     * check passes and the account checks decide.
     */
    private GenCloudBackupManagerErrors checkCloud() {
        if (GenNetworkManager.getSharedManager().isMonitoring() && !GenNetworkManager.getSharedManager().isReachable()) {
            return GenCloudBackupManagerErrors.NoNetwork;
        }
        if (GenGoogleDriveManager.getSharedManager().getAccountEmail() == null) {
            return GenCloudBackupManagerErrors.CloudNotReady;
        }
        if (!GenGoogleDriveManager.getSharedManager().hasPermissions()) {
            return GenCloudBackupManagerErrors.InsufficientPermissions;
        }
        return GenCloudBackupManagerErrors.Success;
    }

    /** Writes a backup of the user's progress now. */
    public void backupWithCompletion(CompletionCallback done) {
        GenCloudBackupManagerErrors error = checkCloud();
        if (error != GenCloudBackupManagerErrors.Success) {
            mainHandler.post(() -> done.onCompleted(error));
            return;
        }
        final byte[] content;
        try {
            // Volumes and settings are read on the calling thread, so the executor only uploads
            // bytes.
            content = backupData().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            mainHandler.post(() -> done.onCompleted(GenCloudBackupManagerErrors.InternalError));
            return;
        }

        // Bound to the account signed in at call time.
        final DriveStub drive = GenGoogleDriveManager.getSharedManager().getDrive();
        executor.execute(() -> {
            GenCloudBackupManagerErrors result = GenCloudBackupManagerErrors.Success;
            try {
                drive.create(Build.MODEL, content);
            } catch (IOException e) {
                Log.w("Cloud Backup Manager: backup failed. Error: %s", e.getMessage());
                result = GenCloudBackupManagerErrors.GeneralError;
            }
            // The lambda needs an effectively final copy of the result.
            final GenCloudBackupManagerErrors posted = result;
            mainHandler.post(() -> done.onCompleted(posted));
        });
    }

    /** Lists the backups, newest first. */
    public void retrieveBackupInformationWithProgress(ProgressCallback progress, RetrieveCallback done) {
        GenCloudBackupManagerErrors error = checkCloud();
        if (error != GenCloudBackupManagerErrors.Success) {
            mainHandler.post(() -> done.onRetrieved(new ArrayList<>(), error));
            return;
        }

        final DriveStub drive = GenGoogleDriveManager.getSharedManager().getDrive();
        executor.execute(() -> {
            ArrayList<GenCloudBackupItem> records = new ArrayList<>();
            for (DriveStub.FileInfo file : drive.list()) {
                records.add(new GenCloudBackupItem(file.id, new Date(file.modifiedTime), file.name));
            }
            // item2 is compared against item1, which puts the newest date first.
            records.sort((item1, item2) -> item2.getDate().compareTo(item1.getDate()));
            mainHandler.post(() -> done.onRetrieved(records, GenCloudBackupManagerErrors.Success));
        });
    }

    /** Reads the backup and applies it: puzzle saves and volume flags, then the settings. */
    public void restoreBackupWithProgress(String backupRecordId, ProgressCallback progress, CompletionCallback done) {
        GenCloudBackupManagerErrors error = checkCloud();
        if (error != GenCloudBackupManagerErrors.Success) {
            mainHandler.post(() -> done.onCompleted(error));
            return;
        }

        // This first step is reported on the calling thread; the later steps are reported on the
        // main thread.
        reportStep(R.string.GenRestoreStepDownload, 0.0f, progress);
        final DriveStub drive = GenGoogleDriveManager.getSharedManager().getDrive();
        executor.execute(() -> {
            try {
                final String json = new String(drive.get(backupRecordId), StandardCharsets.UTF_8);
                // applyBackup runs inside the posted task, so volume and preference changes happen
                // on the main thread.
                mainHandler.post(() -> done.onCompleted(applyBackup(json, progress)));
            } catch (IOException e) {
                Log.w("Cloud Backup Manager: restore failed. Error: %s", e.getMessage());
                mainHandler.post(() -> done.onCompleted(GenCloudBackupManagerErrors.GeneralError));
            }
        });
    }

    private void reportStep(int messageId, float progress, ProgressCallback callback) {
        // Keeps the last step's text so that getRestoreStep can show where a failed restore
        // stopped.
        restoreStep = GenericApplication.getAppContext().getString(messageId);
        callback.onProgress(restoreStep, progress);
    }

    private static SharedPreferences settings() {
        // The same preferences file the settings screen uses.
        return GenericApplication.getAppContext().getSharedPreferences(GenSettingsActivity.PREFERENCES, Context.MODE_PRIVATE);
    }

    private JSONObject backupData() throws JSONException {
        JSONObject volumes = new JSONObject();
        for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
            JSONObject saves = new JSONObject();
            for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
                // Puzzles with no save are left out, and a restore then clears them.
                String save = puzzle.getSaveData();
                if (save != null) {
                    saves.put(puzzle.getPuzzleId(), save);
                }
            }
            volumes.put(volume.getVolumeId(), new JSONObject().put("wish", volume.getIsWish())
                    .put("archived", volume.getIsArchived()).put("saves", saves));
        }

        JSONObject settings = new JSONObject();
        for (Map.Entry<String, ?> entry : settings().getAll().entrySet()) {
            // The tag is the value's runtime class name, e.g. an int 3 becomes ["Integer", 3].
            // Tags that applyBackup does not list are restored as strings.
            settings.put(entry.getKey(), new JSONArray().put(entry.getValue().getClass().getSimpleName()).put(entry.getValue()));
        }
        return new JSONObject().put("volumes", volumes).put("settings", settings);
    }

    private GenCloudBackupManagerErrors applyBackup(String json, ProgressCallback progress) {
        try {
            // Malformed JSON or a missing key throws and yields InvalidData. Volumes already
            // updated by then stay updated.
            JSONObject backup = new JSONObject(json);

            // Volumes not on this device are skipped, and puzzles without a save in the backup are cleared.
            reportStep(R.string.GenRestoreStepVolumes, 0.33f, progress);
            JSONObject volumes = backup.getJSONObject("volumes");
            GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
            for (GenVolumesManager.Volume volume : family.getVolumes()) {
                JSONObject state = volumes.optJSONObject(volume.getVolumeId());
                if (state == null) {
                    continue;
                }
                // getBoolean throws when the flag is absent, which ends the restore with
                // InvalidData partway through the volumes.
                volume.setWish(state.getBoolean("wish"));
                volume.setArchived(state.getBoolean("archived"));
                JSONObject saves = state.getJSONObject("saves");
                for (GenVolumesManager.Puzzle puzzle : volume.getPuzzles()) {
                    if (saves.has(puzzle.getPuzzleId())) {
                        puzzle.setSaveData(saves.getString(puzzle.getPuzzleId()));
                    } else {
                        puzzle.clear();
                    }
                }
                // Progress is recomputed from the replaced saves before the volume is written back
                // through the family.
                volume.calculateProgress();
                family.updateVolume(volume);
            }

            reportStep(R.string.GenRestoreStepSettings, 0.67f, progress);
            JSONObject settings = backup.getJSONObject("settings");
            // Clearing first removes settings the backup lacks. Nothing is committed until apply,
            // so a JSONException in this loop leaves the settings untouched.
            SharedPreferences.Editor editor = settings().edit().clear();
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray value = settings.getJSONArray(key);
                switch (value.getString(0)) {
                    case "Boolean":
                        editor.putBoolean(key, value.getBoolean(1));
                        break;
                    case "Integer":
                        editor.putInt(key, value.getInt(1));
                        break;
                    case "Long":
                        editor.putLong(key, value.getLong(1));
                        break;
                    case "Float":
                        // JSON holds the number as a double, so it is narrowed back to float.
                        editor.putFloat(key, (float) value.getDouble(1));
                        break;
                    // Covers "String" and any other tag.
                    default:
                        editor.putString(key, value.getString(1));
                }
            }
            editor.apply();

            // The final report reuses the settings step's text.
            progress.onProgress(restoreStep, 1.0f);
            // Lets observers reload the volumes now that their flags and saves have changed.
            GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
            return GenCloudBackupManagerErrors.Success;
        } catch (JSONException e) {
            Log.w("Cloud Backup Manager: backup data unreadable. Error: %s", e.getMessage());
            return GenCloudBackupManagerErrors.InvalidData;
        }
    }
}
