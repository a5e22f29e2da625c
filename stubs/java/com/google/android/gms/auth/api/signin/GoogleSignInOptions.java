// Stand-in for Google sign-in's GoogleSignInOptions: the scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(new Scope[]{new Scope("https://www.googleapis.com/auth/games_lite")});

    private final Scope[] scopes;

    private GoogleSignInOptions(Scope[] scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray() {
        return scopes.clone();
    }

    /**
     * Copies the scopes only; the real builder can also add scopes or request email.
     */
    public static final class Builder {
        private final Scope[] scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = options.getScopeArray();
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
