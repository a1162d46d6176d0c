// Stand-in for Google Play services' GoogleSignInClient: silent sign-in succeeds only when an
// account is already signed in (GoogleSignIn.signedInAccount), otherwise it fails with
// ApiException status 4 (sign-in required). See GoogleSignIn for the sign-in Intent conventions.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    /** Status code of a silent sign-in that needs the user to sign in. */
    public static final int STATUS_SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedInAccount;
        if (account == null) {
            return Task.forException(new ApiException(STATUS_SIGN_IN_REQUIRED));
        }
        return Task.forResult(account);
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedInAccount = null;
        return Task.forResult(null);
    }
}
