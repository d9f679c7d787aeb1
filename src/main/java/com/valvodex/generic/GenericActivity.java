package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screens: marks itself current on resume and launches activities for results. */
public class GenericActivity extends AppCompatActivity {

    private GenericActivityResultLauncher resultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultLauncher = new GenericActivityResultLauncher(this, this::onLauncherResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((GenericApplication) getApplication()).setCurrentActivity(this);
    }

    public void launchActivityForResult(Intent intent, int requestCode) {
        getActivityResultLauncher(requestCode).launch(intent);
    }

    /** Receives the result of a launch; true when handled. */
    protected boolean onLauncherResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public GenericActivityResultLauncher.Launcher getActivityResultLauncher(int requestCode) {
        return resultLauncher.getLauncher(requestCode);
    }
}
