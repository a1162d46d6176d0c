// Stand-in for Google Play services' GoogleSignIn: there is no Google account service here.
//
// State: no account is signed in at the start (getLastSignedInAccount returns null). A successful
// sign-in result read by getSignedInAccountFromIntent becomes the last signed-in account, kept in
// the public static field signedInAccount until a client's signOut() (tests may also set or clear
// that field directly).
//
// Sign-in result Intent convention (what getSignedInAccountFromIntent reads), checked in order:
//   - a null Intent: the task fails with ApiException status 12501 (sign-in cancelled);
//   - an int extra "status" (EXTRA_STATUS): the task fails with that status code, whatever it is;
//   - a String extra "account" (EXTRA_ACCOUNT), the account name/id: the task succeeds with a
//     GoogleSignInAccount of that id;
//   - neither extra: the task fails with status 12501 (cancelled).
// Example: new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player@example.com").
//
// The sign-in Intent from GoogleSignInClient.getSignInIntent() has action ACTION_SIGN_IN.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_STATUS = "status";

    /** Status code of a sign-in the user cancelled. */
    public static final int STATUS_CANCELED = 12501;

    /** The last signed-in account, or null when nobody is signed in. */
    public static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(STATUS_CANCELED));
        }
        if (data.hasExtra(EXTRA_STATUS)) {
            return Task.forException(new ApiException(data.getIntExtra(EXTRA_STATUS, 0)));
        }
        String accountId = data.getStringExtra(EXTRA_ACCOUNT);
        if (accountId == null) {
            return Task.forException(new ApiException(STATUS_CANCELED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(accountId);
        signedInAccount = account;
        return Task.forResult(account);
    }
}
