/*
 * Tests KTPluginUmengSinaWeibo: the order of its checks (client app, then integration, then
 * network) and the friends, user info, share and sign-out flows that run through
 * KTPluginUmengSinaWeiboActivity. The client app is faked by installing "com.sina.weibo", and each
 * outcome is read from a SnsTestSupport Result.
 */
package com.lanvotec.plugin.sns.sinaweibo;

import static com.lanvotec.plugin.sns.SnsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanvotec.plugin.sns.KTSNSUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KTPluginUmengSinaWeiboTest {

    private Activity game;
    private final KTPluginUmengSinaWeibo sina = new KTPluginUmengSinaWeibo();

    @Before
    public void setUp() {
        game = game();
        sina.onCreate(game);
    }

    @Test
    public void clientAppThenIntegrationThenNetwork() {
        Result noClient = new Result();
        // No client: even with null args, postStatus fails with 11001.
        assertFalse(sina.postStatus(game, null, noClient));
        assertEquals(11001, noClient.code());
        // without a callback only the integration counts
        assertTrue(sina.checkAvailability(game, null, null));

        install("com.sina.weibo");
        // A null active network makes authorize fail with 11009 once the client is installed.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Result offline = new Result();
        assertFalse(sina.authorize(game, null, offline));
        assertEquals(11009, offline.code());
    }

    @Test
    public void friendsAuthorizeFirstThenUserInfoShareAndSignOut() {
        install("com.sina.weibo");
        Result friends = new Result();
        // Sets the static callback directly because the activity is built by hand here rather than
        // started by the plug-in.
        KTPluginUmengSinaWeibo.sSSOCallback = friends;
        Intent getFriends = new Intent(game, KTPluginUmengSinaWeiboActivity.class).putExtra("action", "action.getfriends");
        Activity activity = Robolectric.buildActivity(KTPluginUmengSinaWeiboActivity.class, getFriends).create().get();
        // Friends come as "uid:name" entries, so "s2:Bob" becomes user s2 named Bob; the same
        // answer also signs in s1.
        answer(activity, Activity.RESULT_OK, user("s1", 0).putExtra("friends", new String[] {"s2:Bob"}));
        @SuppressWarnings("unchecked")
        List<KTSNSUser> list = (List<KTSNSUser>) friends.ok.get(0);
        assertEquals(1, list.size());
        assertEquals("s2", list.get(0).getUserId());
        assertEquals("Bob", list.get(0).getNickname());
        assertEquals("s1", sina.account(game, null, null).getUserId());

        Result info = new Result();
        sina.requestUserInfo(game, null, info);
        // Already signed in, so the user info request needs no answer; a gender extra of 0 gives
        // 1.
        started(game, KTPluginUmengSinaWeiboActivity.class);
        KTSNSUser user = (KTSNSUser) info.ok.get(0);
        assertEquals("s1", user.getUserId());
        assertEquals(1, user.getGender());

        // url, a space and the content, cut at 140 characters
        String content = new String(new char[200]).replace('\0', 'a');
        Result shared = new Result();
        assertTrue(sina.postStatus(game, share(content, "/sdcard/shot.png"), shared));
        started(game, KTPluginUmengSinaWeiboActivity.class);
        String text = (String) shared.ok.get(0);
        assertEquals(140, text.length());
        assertTrue(text.startsWith("http://game.example/s/1 aaa"));

        // Signing out with a null callback still clears the account.
        sina.clearAuthorization(game, null, null);
        assertNull(sina.account(game, null, null));
    }
}
