// Stand-in for Google Sign-In (GoogleSignIn, GoogleSignInAccount) asking for the Drive app-data scope:
// the sign-in intent opens SignInStubActivity, and the account it answers is remembered (as the library
// remembers the last signed-in account) with the scope granted.
package com.google.stub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GoogleSignInStub {
    public static final String EXTRA_ACCOUNT = "authAccount";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("GoogleSignInStub", Context.MODE_PRIVATE);
    }

    public static Intent getSignInIntent(Context context) {
        return new Intent(context, SignInStubActivity.class);
    }

    /** Reads the account of a sign-in (or consent) result and remembers it; null when none. */
    public static String getSignedInAccountFromIntent(Context context, Intent data) {
        String account = (data != null) ? data.getStringExtra(EXTRA_ACCOUNT) : null;
        if (account != null) {
            prefs(context).edit().putString("account", account).apply();
        }
        return account;
    }

    /** The remembered account's email, or null when signed out. */
    public static String getLastSignedInAccount(Context context) {
        return prefs(context).getString("account", null);
    }

    /** Whether the remembered account granted the Drive app-data scope (the stand-in grants it at sign-in). */
    public static boolean hasPermissions(Context context) {
        return getLastSignedInAccount(context) != null;
    }
}
