/*
 * Drives GoogleServices in Robolectric through AppHarness: each test starts the app activity,
 * answers or cancels the sign-in prompt it opens, and checks the login state and the achievement
 * calls. The prompt and answer helpers take the next started-for-result intent off the activity's
 * shadow and feed a result back to it. AppHarness.finish in tearDown resets the static login
 * fields between tests, and finish followed by launch within one test checks what a new start
 * keeps.
 */
package com.jalbedor.googleservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.renvanex.platform.AppActivity;
import com.renvanex.platform.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {

    @After
    public void tearDown() throws Exception {
        AppHarness.finish();
    }

    /** The sign-in prompt the activity was asked to show (request code 9001). */
    private static ShadowActivity.IntentForResult prompt(Activity activity) {
        // This removes the intent from the shadow's queue, so a later call sees only prompts
        // started after it.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, prompt.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, prompt.intent.getAction());
        return prompt;
    }

    /** Answers the prompt with the account, or as cancelled when null. */
    private static void answer(Activity activity, ShadowActivity.IntentForResult prompt, String account) {
        Intent result = new Intent();
        if (account != null) {
            result.putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
        }
        // A null account answers with RESULT_CANCELED and no account extra, which leaves
        // GoogleServices logged out.
        shadowOf(activity).receiveResult(prompt.intent,
                account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private static String id() {
        // Random ids stop achievements recorded in AchievementsClient by earlier tests from
        // satisfying the contains checks.
        return UUID.randomUUID().toString();
    }

    @Test
    public void startConnectsWithLastAccountElsePrompts() throws Exception {
        AppActivity activity = AppHarness.start();
        answer(activity, prompt(activity), "player@example.com");
        AppHarness.finish();
        // After a successful sign-in, the relaunch opens no prompt and is already logged in, so
        // the account is kept and reused at the next start.
        activity = AppHarness.launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(GoogleServices.isLogin());
        String id = id();
        GoogleServices.unlockAchievement(id);
        assertTrue(AchievementsClient.unlocked.contains(id));
    }

    @Test
    public void signInResultConnectsOrEndsTheChoice() throws Exception {
        AppActivity activity = AppHarness.start();
        shadowOf(activity).getNextStartedActivityForResult(); // the start's prompt
        GoogleServices.signIn();
        // Cancelling the prompt leaves the player logged out with chooseLogin false, and the
        // relaunch then opens no prompt at all.
        answer(activity, prompt(activity), null);
        assertFalse(GoogleServices.isLogin());
        assertFalse(GoogleServices.chooseLogin());
        AppHarness.finish();
        activity = AppHarness.launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An explicit signIn still prompts after the choice was ended, and answering it with an
        // account connects.
        GoogleServices.signIn();
        answer(activity, prompt(activity), "player@example.com");
        assertTrue(GoogleServices.isLogin());
        String id = id();
        GoogleServices.unlockAchievement(id);
        assertTrue(AchievementsClient.unlocked.contains(id));
    }

    @Test
    public void signOutEndsLogin() {
        AppActivity activity = AppHarness.start();
        answer(activity, prompt(activity), "player@example.com");
        assertTrue(GoogleServices.isLogin());
        // signOut turns off both isLogin and chooseLogin.
        GoogleServices.signOut();
        assertFalse(GoogleServices.isLogin());
        assertFalse(GoogleServices.chooseLogin());
    }

    @Test
    public void achievementsWorkOnlyOnceConnected() {
        AppActivity activity = AppHarness.start();
        ShadowActivity.IntentForResult prompt = prompt(activity);
        String id = id();
        // Before the prompt is answered, unlock, increment and show all do nothing: no unlock, no
        // step count and no started activity.
        GoogleServices.unlockAchievement(id);
        GoogleServices.incrementAchievement(id);
        GoogleServices.showAchievements();
        assertFalse(AchievementsClient.unlocked.contains(id));
        assertNull(AchievementsClient.steps.get(id));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        answer(activity, prompt, "player@example.com");
        GoogleServices.unlockAchievement(id);
        GoogleServices.incrementAchievement(id);
        // Two increments give a step count of 2, and showAchievements starts an activity with
        // request code 9003 and the achievements action.
        GoogleServices.incrementAchievement(id);
        GoogleServices.showAchievements();
        assertTrue(AchievementsClient.unlocked.contains(id));
        assertEquals(Integer.valueOf(2), AchievementsClient.steps.get(id));
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9003, shown.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
    }
}
