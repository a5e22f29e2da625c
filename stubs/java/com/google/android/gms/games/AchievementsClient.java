// Stand-in for Google Play Games' AchievementsClient: keeps the unlocked achievements and the
// steps added to each, readable by tests.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    /** Action of the achievements screen's Intent. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    /** Achievement ids unlocked so far. */
    public static final Set<String> unlocked = new LinkedHashSet<>();
    /** Steps added so far, by achievement id. */
    public static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {
    }

    public void unlock(String id) {
        System.out.println("Play Games: unlocked " + id);
        unlocked.add(id);
    }

    public void increment(String id, int numSteps) {
        Integer before = steps.get(id);
        steps.put(id, (before == null ? 0 : before) + numSteps);
        System.out.println("Play Games: " + id + " at " + steps.get(id) + " steps");
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
