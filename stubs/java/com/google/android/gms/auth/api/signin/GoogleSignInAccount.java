// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in player, known by account name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }
}
