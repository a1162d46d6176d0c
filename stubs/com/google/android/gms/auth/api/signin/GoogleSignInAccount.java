// Stand-in for Google Play services' GoogleSignInAccount: a signed-in account, known only by the
// id it was created with (see GoogleSignIn for how sign-in results name it).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;

    public GoogleSignInAccount(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + id + "}";
    }
}
