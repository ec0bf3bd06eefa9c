/*
 * Four tests: three take a social plug-in through describe, availability, authorize, share, user
 * info and sign-out on a new GameActivity, and one drives Analytics. Helpers simulate the device
 * around each plug-in. installClient registers a client package with the package manager.
 * startPluginActivity builds the activity the game last started from its intent. clientSignsIn
 * answers a plug-in activity's pending request with a user intent. print wraps each job in a
 * callback that prints its result or error. Every plug-in request that starts an activity is taken
 * with getNextStartedActivity before the next one, so each builds the activity for its own intent.
 */
package com.example.host.sns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.example.host.GameActivity;
import com.example.host.wxapi.WXEntryActivity;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.qq.KTPluginUmengQQ;
import com.lanvotec.plugin.sns.qq.KTPluginUmengQQActivity;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeibo;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeiboActivity;
import com.lanvotec.plugin.sns.weixin.KTPluginUmengWX;
import com.elmetia.config.KTConfig;
import com.elmetia.stats.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/**
 * The plug-in framework's part for the QQ, Sina Weibo and WeChat plug-ins and Analytics: create,
 * onCreate(activity), then each job. Where a plug-in starts its activity, the example
 * starts it from the intent, as Android would; where it asks a client app to sign in, the example
 * answers as that app (the device's user). Prints what each job returned.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsExample {

    /**
     * Set at the start of each plug-in test; every helper except the static ones uses it. The
     * analytics test does not touch it.
     */
    private Activity game;

    /**
     * Each callback is labelled with the job name, so success and failure lines show which call
     * they answer.
     */
    private KTPluginExecutor.Callback print(final String job) {
        return new KTPluginExecutor.Callback() {
            @Override
            public void onExecutionSuccess(Object result) {
                System.out.println("  " + job + " -> " + result);
            }

            @Override
            public void onExecutionFailure(KTPluginError error) {
                System.out.println("  " + job + " failed -> " + error);
            }
        };
    }

    /**
     * A minimal package entry, with the name on both PackageInfo and its ApplicationInfo, is
     * enough to make the client app look installed. In qq this changes what checkAvailability
     * reports.
     */
    private void installClient(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    /**
     * Takes the next intent the game activity started and builds that activity with create() only,
     * so just its onCreate work runs.
     */
    private Activity startPluginActivity(Class<? extends Activity> type) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).create().get();
    }

    /** The client app asked from {@code activity} signs its user in. */
    private void clientSignsIn(Activity activity, Intent user) {
        // Takes the request the plug-in activity started for a result. receiveResult delivers
        // RESULT_OK and the user intent to that activity, matched to the request through its
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, user);
    }

    private static Intent deviceUser(String uid, String name, int gender) {
        return new Intent().putExtra("uid", uid).putExtra("screen_name", name).putExtra("gender", gender)
                .putExtra("profile_image_url", "http://avatar.example/" + uid);
    }

    /**
     * The image can be a Bitmap or a path string: qq and weixin pass a screenshot bitmap,
     * sinaWeibo passes a file path.
     */
    private static HashMap<String, Object> shareArgs(Object image) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("title", "New record");
        args.put("content", "I reached level 12 in HostGame!");
        args.put("url", "http://game.example/share/12");
        args.put("image", image);
        return args;
    }

    /**
     * A 480x320 bitmap filled with one solid colour.
     */
    private static Bitmap screenshot() {
        Bitmap b = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        return b;
    }

    /**
     * Prints the plug-in's self-description; null is passed wherever this test has no argument to
     * give.
     */
    private void describe(KTPluginSnsBase plugin) {
        System.out.println("  integrationError -> " + plugin.integrationError(game, null));
        System.out.println("  name=" + plugin.getName(game) + " localizedName=" + plugin.localizedName(game)
                + " category=" + plugin.getCategory(game) + " version=" + plugin.getVersion(game)
                + " priority=" + plugin.getPriority(game) + " region=" + plugin.region(game, null, null)
                + " targets=" + java.util.Arrays.toString(plugin.shareableTargets(game, null, null))
                + " image.type=" + plugin.property(game, "image.type")
                + " icon=" + (plugin.localizedIcon(game, null, null) != null));
    }

    @Test
    public void qq() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("QQ");
        KTPluginUmengQQ qq = new KTPluginUmengQQ();
        qq.onCreate(game);
        describe(qq);
        // checkAvailability is called once before the QQ package is installed and once after. The
        // second call prints both its return value and the callback result.
        qq.checkAvailability(game, null, print("checkAvailability (no QQ app)"));
        installClient("com.tencent.mobileqq");
        System.out.println("  checkAvailability -> " + qq.checkAvailability(game, null, print("checkAvailability")));
        qq.authorize(game, null, print("authorize"));
        // authorize starts the plug-in activity. It is built here, and the sign-in answer is
        // delivered to it as the QQ client would send it.
        clientSignsIn(startPluginActivity(KTPluginUmengQQActivity.class), deviceUser("qq-10001", "Xiao Ming", 0));
        System.out.println("  account -> " + qq.account(game, null, null));
        qq.postStatus(game, shareArgs(screenshot()), print("postStatus"));
        // postStatus and requestUserInfo each start the plug-in activity, which is built right
        // after each call so the job can run.
        startPluginActivity(KTPluginUmengQQActivity.class);
        qq.requestUserInfo(game, null, print("requestUserInfo"));
        startPluginActivity(KTPluginUmengQQActivity.class);
        qq.clearAuthorization(game, null, print("clearAuthorization"));
        System.out.println("  account -> " + qq.account(game, null, null));
    }

    @Test
    public void sinaWeibo() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("Sina Weibo");
        KTPluginUmengSinaWeibo sina = new KTPluginUmengSinaWeibo();
        sina.onCreate(game);
        describe(sina);
        installClient("com.sina.weibo");
        sina.authorize(game, null, print("authorize"));
        // Besides the usual user extras, the Weibo answer carries a friends array of "uid:name"
        // strings.
        clientSignsIn(startPluginActivity(KTPluginUmengSinaWeiboActivity.class),
                deviceUser("sina-20001", "Xiao Hong", 1).putExtra("friends", new String[] {"sina-20002:Da Wei", "sina-20003:Li Na"}));
        System.out.println("  account -> " + sina.account(game, null, null));
        sina.postStatus(game, shareArgs("/sdcard/screenshot.png"), print("postStatus"));
        startPluginActivity(KTPluginUmengSinaWeiboActivity.class);
        sina.requestUserInfo(game, null, print("requestUserInfo"));
        startPluginActivity(KTPluginUmengSinaWeiboActivity.class);
        // the framework's friends request: the plug-in's activity with action.getfriends
        KTPluginUmengSinaWeibo.sSSOCallback = print("getfriends");
        // This activity is built from an explicit intent with the getfriends action, not from one
        // the plug-in started. The static callback set just before receives its result.
        Robolectric.buildActivity(KTPluginUmengSinaWeiboActivity.class,
                new Intent(game, KTPluginUmengSinaWeiboActivity.class).putExtra("action", "action.getfriends")).create();
        sina.clearAuthorization(game, null, print("clearAuthorization"));
        System.out.println("  account -> " + sina.account(game, null, null));
    }

    @Test
    public void weixin() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("WeChat");
        KTPluginUmengWX wx = new KTPluginUmengWX();
        wx.onCreate(game);
        describe(wx);
        installClient("com.tencent.mm");
        wx.authorize(game, null, print("authorize"));
        // WeChat answers by starting the game's .wxapi.WXEntryActivity
        Intent request = shadowOf(game).getNextStartedActivity();
        // The answer targets the class named in the request's callback extra and echoes its
        // request_code (0 if absent), with result RESULT_OK. It is then delivered by building
        // WXEntryActivity with it.
        Intent answer = deviceUser("wx-30001", "Xiao Gang", 1).setClassName(game, request.getStringExtra("callback"))
                .putExtra("request_code", request.getIntExtra("request_code", 0)).putExtra("result", Activity.RESULT_OK);
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        System.out.println("  account -> " + wx.account(game, null, null));
        HashMap<String, Object> toFriend = shareArgs(screenshot());
        // The first share names the first shareable target; the second passes no target.
        toFriend.put("target", wx.shareableTargets(game, null, null)[0]);
        wx.postStatus(game, toFriend, print("postStatus (friend)"));
        wx.postStatus(game, shareArgs(screenshot()), print("postStatus (circle)"));
        // After sign-in and the shares, user info is requested, then authorization is cleared. The
        // final account line shows the state after clearing.
        wx.requestUserInfo(game, null, print("requestUserInfo"));
        wx.clearAuthorization(game, null, print("clearAuthorization"));
        System.out.println("  account -> " + wx.account(game, null, null));
    }

    @Test
    public void analytics() {
        System.out.println("Analytics");
        // Both analytics ids are set before enabling and before the session starts.
        KTConfig.primaryAnalyticsId = "host-primary";
        KTConfig.secondaryAnalyticsId = "host-secondary";
        Analytics.setEnabled(true);
        Analytics.startSecondarySession(RuntimeEnvironment.getApplication());
        // reportUsage is called twice in a row, so the log shows what a repeated report produces.
        Analytics.reportUsage(RuntimeEnvironment.getApplication());
        Analytics.reportUsage(RuntimeEnvironment.getApplication());
        Analytics.logSecondaryEvent(RuntimeEnvironment.getApplication(), "level_up", null);
        Analytics.endSecondarySession(RuntimeEnvironment.getApplication());
        // Prints every message logged under the AnalyticsAgent tag in this test, in logged order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsAgent")) {
            System.out.println("  " + item.msg);
        }
    }
}
