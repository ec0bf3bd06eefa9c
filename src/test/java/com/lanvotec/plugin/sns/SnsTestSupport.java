/*
 * Holds what the SNS plug-in tests share: a set-up GameActivity, fake installs of client apps in
 * the shadow package manager, and capture of the activity a plug-in starts and of the client's
 * answer to it. It also builds share argument maps and user intents, and provides Result, a
 * callback that records each success value and failure in the order they arrive.
 */
package com.lanvotec.plugin.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.example.host.GameActivity;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/** What the SNS plug-in tests share: the game, client apps, the client's answer, a recording callback. */
public class SnsTestSupport {

    public static class Result implements KTPluginExecutor.Callback {
        public final List<Object> ok = new ArrayList<Object>();
        public final List<KTPluginError> failed = new ArrayList<KTPluginError>();

        @Override
        public void onExecutionSuccess(Object result) {
            ok.add(result);
        }

        @Override
        public void onExecutionFailure(KTPluginError error) {
            failed.add(error);
        }

        /**
         * Asserts there was exactly one failure before returning its code, so a test that calls
         * this also proves no second failure came.
         */
        public int code() {
            assertEquals(1, failed.size());
            return failed.get(0).getCode();
        }
    }

    public static Activity game() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        // Sets the package name on both PackageInfo and ApplicationInfo, so lookups of either kind
        // find the fake install.
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The activity the plug-in started from {@code from}, created as Android would. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next started intent off the shadow's queue, so each call looks at a new start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity from that intent and only calls create, so its onCreate runs and it
        // goes no further.
        return Robolectric.buildActivity(type, intent).create().get();
    }

    /** The client app answers the sign-in that {@code activity} asked for. */
    public static Intent answer(Activity activity, int resultCode, Intent user) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the answer to the activity's onActivityResult for the request it made, then
        // returns the request intent.
        shadowOf(activity).receiveResult(request.intent, resultCode, user);
        return request.intent;
    }

    public static HashMap<String, Object> share(String content, Object image) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // Title and url are fixed; the image may be a Bitmap, a path string or an empty string, as
        // the tests pass it.
        args.put("title", "Level 3");
        args.put("content", content);
        args.put("url", "http://game.example/s/1");
        args.put("image", image);
        return args;
    }

    public static Intent user(String uid, int gender) {
        // For example, user("q1", 0) carries uid "q1", screen_name "nick-q1" and gender 0.
        return new Intent().putExtra("uid", uid).putExtra("screen_name", "nick-" + uid).putExtra("gender", gender);
    }

    /** A noisy picture: its JPEG is far above 32 KB. */
    public static Bitmap noise(int size) {
        // A fixed seed gives the same pixels on every run; each pixel is opaque with random RGB,
        // so noise(600) makes 360,000 pixels.
        Random random = new Random(7);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
