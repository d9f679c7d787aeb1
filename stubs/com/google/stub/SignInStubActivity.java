// Stand-in for Google Sign-In's account chooser and consent screen: finishes at once with RESULT_OK
// and the chosen account's email under GoogleSignInStub.EXTRA_ACCOUNT.
package com.google.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInStubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignInStub.EXTRA_ACCOUNT, "player@example.com"));
        finish();
    }
}
