/*
 * Wraps Google Play Games sign-in and achievements in static methods that share one stored
 * Activity, so init must run before any other call. Sign-in reuses the last account when it
 * already holds the games scopes. Otherwise it tries a silent sign-in when the user has opted in,
 * and falls back to the interactive flow, whose result returns through onActivityResult. Any
 * successful path ends in onConnected, which creates the achievements client. The "isChooseLogin"
 * preference remembers the opt-in across launches.
 */
package com.jalbedor.googleservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleServices {
    public static final String TAG = "GoogleServices";
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_SIGN_IN = 9001;
    /**
     * Set true on each successful path and false on failures and after sign-out finishes; it does
     * not itself gate the achievement calls.
     */
    private static boolean isLogin = false;
    /**
     * Stays null until onConnected runs, so achievement calls made before a sign-in succeeds are
     * skipped.
     */
    private static AchievementsClient mAchievementsClient;

    private static Activity mActivity;
    private static GoogleSignInClient mGoogleSignInClient;

    public static boolean chooseLogin() {
        return "true".equals(getPreferences(mActivity, "isChooseLogin"));
    }

    public static String getPreferences(Context context, String key) {
        // A missing key returns "true", so on a first launch chooseLogin() is true and
        // signInSilently may go on to the interactive flow.
        return context.getSharedPreferences("TgGoogleServices", Context.MODE_PRIVATE).getString(key, "true");
    }

    private static void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // The flag is raised before the result is read; if getResult throws, the catch lowers
            // it and stores "false", so later signInSilently calls stop at the opt-in check
            // instead of prompting again.
            isLogin = true;
            GoogleSignInAccount result = completedTask.getResult(ApiException.class);
            onConnected(result);
        } catch (ApiException e) {
            isLogin = false;
            savePreferences(mActivity, "isChooseLogin", "false");
            Log.w(TAG, "signInResult:failed code=" + e.getMessage());
        }
    }

    public static void incrementAchievement(String id) {
        AchievementsClient achievementsClient = mAchievementsClient;
        if (achievementsClient != null) {
            // Advances the achievement by exactly one step per call.
            achievementsClient.increment(id, 1);
        }
    }

    public static void init(Activity activity) {
        mActivity = activity;
    }

    public static boolean isLogin() {
        return isLogin;
    }

    public static void onResume() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the sign-in request is handled; other codes, such as the achievements screen's, are
        // ignored.
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent));
        }
    }

    private static boolean isGooglePlayServicesAvailable() {
        // Zero is the library's success code, meaning Play Services is installed and usable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) == 0;
    }

    private static void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        // Attaching popups to the activity's decor view lets game notifications such as
        // achievement unlocks appear over the app.
        Games.getGamesClient(mActivity, googleSignInAccount).setViewForPopups(mActivity.getWindow().getDecorView());
        mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
    }

    public static void savePreferences(Context context, String key, String value) {
        try {
            context.getSharedPreferences("TgGoogleServices", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAchievements() {
        AchievementsClient achievementsClient = mAchievementsClient;
        if (achievementsClient != null) {
            achievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    mActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                }
            });
        }
    }

    public static void signIn() {
        Log.d(TAG, "googleplay signIn");
        // The opt-in is stored before the availability check, so it is saved even when Play
        // Services is unavailable and no sign-in screen opens.
        savePreferences(mActivity, "isChooseLogin", "true");
        if (isGooglePlayServicesAvailable()) {
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // RC_SIGN_IN is the only request code onActivityResult() handles.
            mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public static void signInSilently() {
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        // Fast path: a cached account with the games scopes connects at once without a network
        // round trip.
        if (GoogleSignIn.hasPermissions(signedInAccount, signInOption.getScopeArray())) {
            isLogin = true;
            onConnected(signedInAccount);
        } else if (isGooglePlayServicesAvailable() && chooseLogin()) {
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, new GoogleSignInOptions.Builder(signInOption).build());
            Log.d(TAG, "signInSilently()");
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // The listener is bound to mActivity, so it is dropped if that activity stops
                    // before the task completes.
                    if (task.isSuccessful()) {
                        Log.d(TAG, "signInSilently(): success");
                        isLogin = true;
                        onConnected(task.getResult());
                        return;
                    }
                    Log.d(TAG, "signInSilently(): failure", task.getException());
                    isLogin = false;
                    // A failed silent attempt opens the interactive screen, whose outcome arrives
                    // later through onActivityResult.
                    signIn();
                }
            });
        }
    }

    public static void signOut() {
        // The opt-in is cleared at once, but isLogin drops only when the sign-out task completes,
        // so isLogin() can still report true in between.
        savePreferences(mActivity, "isChooseLogin", "false");
        GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                isLogin = false;
            }
        });
    }

    public static void unlockAchievement(String id) {
        AchievementsClient achievementsClient = mAchievementsClient;
        if (achievementsClient != null) {
            achievementsClient.unlock(id);
        }
    }
}
