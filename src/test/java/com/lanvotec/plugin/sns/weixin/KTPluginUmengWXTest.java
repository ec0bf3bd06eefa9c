/*
 * Checks, under Robolectric, how the WeChat plug-in signs in, reads the user, signs out and
 * shares. Each test gets a fresh game activity and calls the plug-in's onCreate on it. A sign-in
 * reply is faked by wechatAnswers: it takes the intent the plug-in started, then drives the host's
 * WXEntryActivity with an answer intent. The plug-in reports its outcome through that answer to
 * the Result passed to it.
 */
package com.lanvotec.plugin.sns.weixin;

import static com.lanvotec.plugin.sns.SnsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.host.wxapi.WXEntryActivity;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class KTPluginUmengWXTest {

    private Activity game;
    /**
     * JUnit makes a new test instance for each test method, so each test starts with a new plug-in
     * and its own onCreate.
     */
    private final KTPluginUmengWX wx = new KTPluginUmengWX();

    @Before
    public void setUp() {
        game = game();
        wx.onCreate(game);
    }

    /** WeChat answers the sign-in the plug-in asked for by starting the game's .wxapi.WXEntryActivity. */
    private void wechatAnswers(int result, Intent user) {
        // getNextStartedActivity removes the intent it returns, so each authorize needs exactly
        // one answer, or a later call reads a stale request.
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        // The answer goes to the class named in the request's "callback" extra and echoes its
        // request_code (0 if none). With no user, a blank intent carries only the result.
        Intent answer = (user == null ? new Intent() : user).setClassName(game, request.getStringExtra("callback"))
                .putExtra("request_code", request.getIntExtra("request_code", 0)).putExtra("result", result);
        // Only create() runs, which is enough for the answer to reach the plug-in before the next
        // assertion.
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
    }

    @Test
    public void authorizeThroughWXEntryActivityThenUserInfo() {
        Result noClient = new Result();
        assertFalse(wx.authorize(game, null, noClient));
        assertEquals(11001, noClient.code());
        install("com.tencent.mm");
        Result notYet = new Result();
        // Asking for the user before any sign-in ends in 10001, the same code as after
        // clearAuthorization below.
        wx.requestUserInfo(game, null, notYet);
        assertEquals(10001, notYet.code());

        Result cancel = new Result();
        assertTrue(wx.authorize(game, null, cancel));
        wechatAnswers(Activity.RESULT_CANCELED, null);
        assertEquals(11005, cancel.code());
        Result error = new Result();
        // The return value is not checked here; each call still starts one request that the next
        // wechatAnswers consumes.
        wx.authorize(game, null, error);
        wechatAnswers(Activity.RESULT_FIRST_USER, null);
        assertEquals(11006, error.code());

        Result auth = new Result();
        wx.authorize(game, null, auth);
        wechatAnswers(Activity.RESULT_OK, user("w1", 3));
        assertEquals("w1", ((KTSNSAccount) auth.ok.get(0)).getUserId());
        // The account is also stored under "WeiXin", which is where account() and requestUserInfo
        // read it from.
        assertEquals("w1", KTSNSUtils.loadAccount(game, "WeiXin").getUserId());

        Result info = new Result();
        wx.requestUserInfo(game, null, info);
        KTSNSUser user = (KTSNSUser) info.ok.get(0);
        assertEquals("w1", user.getUserId());
        assertEquals("nick-w1", user.getNickname());
        assertEquals(0, user.getGender());

        assertEquals("w1", wx.account(game, null, null).getUserId());
        Result cleared = new Result();
        wx.clearAuthorization(game, null, cleared);
        // Clearing succeeds with a single null value.
        assertEquals(Arrays.asList((Object) null), cleared.ok);
        assertNull(wx.account(game, null, null));
        Result signedOut = new Result();
        wx.requestUserInfo(game, null, signedOut);
        assertEquals(10001, signedOut.code());
    }

    @Test
    public void sharesToFriendOrCircleWithImageUnder32K() {
        install("com.tencent.mm");
        HashMap<String, Object> friend = share("hello", noise(600));
        friend.put("target", "WeiXin");
        Result shared = new Result();
        assertTrue(wx.postStatus(game, friend, shared));
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals("WEIXIN", sent.getStringExtra("platform"));
        byte[] image = sent.getByteArrayExtra("image");
        assertTrue(image.length > 0 && image.length < 32 * 1024);
        assertEquals(Arrays.asList("hello"), shared.ok);

        // No target is set here, so the share goes to WEIXIN_CIRCLE rather than WEIXIN.
        wx.postStatus(game, share("hello", null), new Result());
        assertEquals("WEIXIN_CIRCLE", shadowOf(game).getNextStartedActivity().getStringExtra("platform"));

        Result empty = new Result();
        // An empty image string fails with 11003 before anything is started.
        wx.postStatus(game, share("hello", ""), empty);
        assertEquals(11003, empty.code());
        assertTrue(empty.ok.isEmpty());
        assertNull("nothing shared", shadowOf(game).getNextStartedActivity());
    }
}
