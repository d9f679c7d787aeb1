/*
 * Sets up a screen whose subclass must set both layout ids before calling super.onCreate. The
 * account button's text is refreshed on every resume and again after the sign-in result arrives.
 * manageAccountsButtonAction launches the sign-in under this class's request code, and
 * onLauncherResult catches that code.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

/**
 * Base of screens that use the cloud account: the subclass names its content and custom action-bar
 * layouts before onCreate; the content holds manageAccountsButton, which shows the signed-in account
 * and starts the sign-in.
 */
public class GenManageAccountsActivity extends GenericActivity {
    /**
     * Routes the sign-in result back to onLauncherResult here.
     */
    private static final int REQUEST_CODE_MANAGE_ACCOUNTS = 3;

    protected int contentViewLayoutId;
    protected int customActionBarLayoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentViewLayoutId);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customActionBarLayoutId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAccountsUI();
    }

    public void manageAccountsButtonAction(View view) {
        GenGoogleDriveManager.getSharedManager().displayChooseAccountsAndSignInDialogFromActivity(getActivityResultLauncher(REQUEST_CODE_MANAGE_ACCOUNTS));
    }

    protected void updateAccountsUI() {
        Button button = findViewById(R.id.manageAccountsButton);
        GenCloudBackupManager manager = GenCloudBackupManager.getSharedManager();
        // The email shows only when isReady holds; a signed-in account without Drive permission
        // shows the not-signed-in text.
        button.setText(manager.isReady() ? manager.userAccountEmail() : getString(R.string.GenBackupRestoreGoogleAccountNotSignedIn));
    }

    public void onUpPressed(View view) {
        finish();
    }

    @Override
    protected boolean onLauncherResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_ACCOUNTS) {
            // The button is refreshed whether or not sign-in succeeded; returning true marks the
            // result as handled.
            GenGoogleDriveManager.getSharedManager().handleSignInResult(data, resultCode, signedIn -> updateAccountsUI());
            return true;
        }
        return super.onLauncherResult(requestCode, resultCode, data);
    }
}
