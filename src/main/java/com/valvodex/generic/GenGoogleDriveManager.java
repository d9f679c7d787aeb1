package com.valvodex.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.stub.DriveStub;
import com.google.stub.GoogleSignInStub;

/**
 * Google sign-in and Drive access for cloud backups, through the stand-ins in stubs/com/google/stub.
 * The sign-in and permission dialogs are started through the screen's launcher; their results come
 * back through handleSignInResult and handlePermissionsResult.
 */
public class GenGoogleDriveManager {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    private static GenGoogleDriveManager shared = null;

    public static GenGoogleDriveManager getSharedManager() {
        if (shared == null) {
            shared = new GenGoogleDriveManager();
        }
        return shared;
    }

    private static Context context() {
        return GenericApplication.getAppContext();
    }

    public void displayChooseAccountsAndSignInDialogFromActivity(GenericActivityResultLauncher.Launcher launcher) {
        launcher.launch(GoogleSignInStub.getSignInIntent(context()));
    }

    /** Drive access is asked for with the same consent screen as at sign-in. */
    public void displayPermissionsDialogFromActivity(GenericActivityResultLauncher.Launcher launcher) {
        launcher.launch(GoogleSignInStub.getSignInIntent(context()));
    }

    public void handleSignInResult(Intent data, int resultCode, ResultCallback callback) {
        callback.onResult(resultCode == Activity.RESULT_OK && GoogleSignInStub.getSignedInAccountFromIntent(context(), data) != null);
    }

    /** The consent screen answers as the sign-in does. */
    public void handlePermissionsResult(Intent data, int resultCode, ResultCallback callback) {
        handleSignInResult(data, resultCode, callback);
    }

    /** The signed-in account's email, or null when signed out. */
    public String getAccountEmail() {
        return GoogleSignInStub.getLastSignedInAccount(context());
    }

    public boolean hasPermissions() {
        return GoogleSignInStub.hasPermissions(context());
    }

    /** The signed-in account's Drive; its calls block. */
    public DriveStub getDrive() {
        return new DriveStub(context(), getAccountEmail());
    }
}
