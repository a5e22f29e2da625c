// Stand-in for Google sign-in's GoogleSignIn: the signed-in account is kept in the app's
// SharedPreferences. The sign-in prompt answers with the account name under EXTRA_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Action of the sign-in prompt's Intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    /** Result extra of the sign-in prompt: the chosen account name; absent when cancelled. */
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT";
    /** Status codes of failed sign-ins. */
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    private static final String PREFS = "gms_signin";
    private static final String KEY_ACCOUNT = "account";
    /** Where a prompt's result is stored; known from the last context handed in. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        String name = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        if (appContext != null) {
            store(appContext, name);
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    /** Stores the signed-in account name, or clears it when null. */
    static void store(Context context, String name) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        (name == null ? editor.remove(KEY_ACCOUNT) : editor.putString(KEY_ACCOUNT, name)).apply();
    }
}
