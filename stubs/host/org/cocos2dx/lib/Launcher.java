package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.renvanex.platform.AppActivity;
import com.renvanex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the Cocos2d-x engine running the game's script: starts the game's activity against
 * the server stand-in and makes the script's calls into the bridges, one line of a calls file each.
 * Run with: mvn -q test -Dtest=Launcher -Dcalls=stubs/host/example.calls
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String[] PACKAGES = {"com.renvanex.platform.jssupport.", "com.jalbedor.googleservices."};
    private int failures;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "stubs/host/example.calls");
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Bundle meta = shadowOf(app.getPackageManager())
                    .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
            meta.putString("YMN_DATAFUN_URL", server.url("/"));
            meta.putString("YMN_HOST_TRADE", server.url(""));
            ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
            settle(1500);
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    call(line.split("\t", -1));
                    settle(300);
                    answerSignIn(activity.get());
                }
            }
            settle(5000);
            Map<String, Integer> counts = new TreeMap<>();
            for (StubServer.Received request : server.received()) {
                JSONObject json = request.json();
                String key = request.path + (json != null && json.has("type") ? " " + json.optString("type") : "");
                counts.put(key, counts.getOrDefault(key, 0) + 1);
            }
            System.out.println("== server received " + server.received().size() + " requests: " + counts);
            activity.pause().stop().destroy();
            settle(100);
        } finally {
            server.stop();
        }
        assertEquals("calls or posted work that threw", 0, failures);
    }

    /** Calls Class.method with the line's arguments; "\n" in an argument stands for a line break. */
    private void call(String[] parts) {
        String name = parts[0].trim();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].replace("\\n", "\n");
        }
        String shown = name + "(" + String.join(", ", args).replace("\n", "\\n") + ")";
        try {
            Method method = find(name.substring(0, name.lastIndexOf('.')),
                    name.substring(name.lastIndexOf('.') + 1), args.length);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = types[i] == String.class ? args[i]
                        : types[i] == int.class ? (Object) Integer.parseInt(args[i].trim())
                        : (Object) Boolean.parseBoolean(args[i].trim());
            }
            Object result = method.invoke(null, values);
            System.out.println("> " + shown + (method.getReturnType() == void.class ? " (void)" : " = " + result));
        } catch (InvocationTargetException e) {
            failed(shown, e.getCause());
        } catch (Exception e) {
            failed(shown, e);
        }
    }

    /** The public method of that name taking that many arguments (String, int or boolean). */
    private static Method find(String simpleName, String methodName, int count) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            Class<?> type;
            try {
                type = Class.forName(pkg + simpleName);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method;
                }
            }
            throw new IllegalArgumentException("no static " + methodName + " with " + count + " arguments");
        }
        throw new ClassNotFoundException(simpleName);
    }

    /** Plays the player at Google's sign-in prompt, when one is open: an account is picked. */
    private void answerSignIn(AppActivity activity) throws InterruptedException {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt != null && GoogleSignIn.ACTION_SIGN_IN.equals(prompt.intent.getAction())) {
            System.out.println("(sign-in prompt: the player picks player@example.com)");
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK,
                    new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "player@example.com"));
            settle(100);
        }
    }

    /** Runs what was posted to the main thread while real time passes, for about millis ms. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (RuntimeException e) {
                failed("posted work", e);
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private void failed(String what, Throwable e) {
        failures++;
        System.out.println("! " + what + " threw " + e);
        e.printStackTrace(System.out);
    }
}
