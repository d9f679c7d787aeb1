package com.valvodex.generic;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Starts activities for a result through androidx's StartActivityForResult (registered when the
 * activity is created) and hands each result back with the request code of its launch.
 */
public class GenericActivityResultLauncher {

    public interface Launcher {
        void launch(Intent intent);
    }

    public interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    private final ActivityResultLauncher<Intent> launcher;
    private int requestCode;

    /** Must be created before the activity is started (in onCreate). */
    public GenericActivityResultLauncher(ComponentActivity activity, ResultCallback callback) {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> callback.onResult(requestCode, result.getResultCode(), result.getData()));
    }

    public Launcher getLauncher(int requestCode) {
        return intent -> {
            this.requestCode = requestCode;
            launcher.launch(intent);
        };
    }
}
