/*
 * Tests KTPluginUmengQQ on a game activity. It covers the integration checks built from manifest
 * meta-data and permissions, the need for the client app and a network, and the authorize, user
 * info, share and sign-out flows that run through KTPluginUmengQQActivity. Each call's outcome is
 * read from a SnsTestSupport Result. The client app is faked by installing "com.tencent.mobileqq",
 * and its answers are delivered with answer().
 */
package com.lanvotec.plugin.sns.qq;

import static com.lanvotec.plugin.sns.SnsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.OauthHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KTPluginUmengQQTest {

    private Activity game;
    private final KTPluginUmengQQ qq = new KTPluginUmengQQ();

    @Before
    public void setUp() {
        game = game();
        qq.onCreate(game);
    }

    @Test
    public void integrationErrorsAreCollectedButOnlyTheFirstIsDispatched() {
        // The test app's own manifest passes, so there are no errors.
        assertTrue(qq.integrationError(game, null).isEmpty());
        // Edits the game package's info in place: QQ_APPID is removed and INTERNET is left as the
        // only permission; a new plug-in is then created and set up on it.
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        info.applicationInfo.metaData.remove("QQ_APPID");
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        KTPluginUmengQQ broken = new KTPluginUmengQQ();
        broken.onCreate(game);
        List<KTPluginError> errors = broken.integrationError(game, null);
        // Two errors: the first names the missing QQ_APPID, the second lists ACCESS_FINE_LOCATION
        // among the permissions.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getDescription().endsWith("QQ_APPID\n"));
        assertTrue(errors.get(1).getDescription().contains("android.permission.ACCESS_FINE_LOCATION\n"));

        install("com.tencent.mobileqq");
        Result r = new Result();
        assertFalse(broken.checkAvailability(game, null, r));
        // With the client installed, availability fails with the first integration error only,
        // code 11002 with QQ_APPID in its description.
        assertEquals(11002, r.code());
        assertTrue(r.failed.get(0).getDescription().contains("QQ_APPID"));
    }

    @Test
    public void availabilityNeedsTheClientAppAndNetwork() {
        // Without the client app and with no callback, the call still returns false.
        assertFalse("no callback", qq.checkAvailability(game, null, null));
        Result noClient = new Result();
        assertFalse(qq.authorize(game, null, noClient));
        // No client gives 11001, and authorize starts no activity.
        assertEquals(11001, noClient.code());
        assertNull(shadowOf(game).getNextStartedActivity());

        install("com.tencent.mobileqq");
        assertTrue(qq.checkAvailability(game, null, new Result()));
        // A null active network counts as offline, which gives 11009.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Result offline = new Result();
        assertFalse(qq.checkAvailability(game, null, offline));
        assertEquals(11009, offline.code());
        assertFalse("offline, no callback", qq.checkAvailability(game, null, null));
    }

    @Test
    public void authorizeUserInfoShareAndSignOut() {
        install("com.tencent.mobileqq");
        Result auth = new Result();
        assertTrue(qq.authorize(game, null, auth));
        // Authorizing starts KTPluginUmengQQActivity; answering it with RESULT_OK and user q1
        // signs q1 in.
        answer(started(game, KTPluginUmengQQActivity.class), Activity.RESULT_OK, user("q1", 0));
        assertEquals("q1", ((KTSNSAccount) auth.ok.get(0)).getUserId());
        assertEquals("q1", qq.account(game, null, null).getUserId());

        Result info = new Result();
        qq.requestUserInfo(game, null, info);
        // Once signed in, the user info request needs no answer from the client; the activity only
        // has to be created.
        started(game, KTPluginUmengQQActivity.class);
        KTSNSUser user = (KTSNSUser) info.ok.get(0);
        assertEquals("q1", user.getUserId());
        // Gender is mapped: an extra of 0 gives 1 here, and an extra of 1 gives 2 below.
        assertEquals(1, user.getGender());

        // a large picture is scaled and compressed under 32 KB before it is shared
        Result shared = new Result();
        assertTrue(qq.postStatus(game, share("hello", noise(600)), shared));
        KTPluginUmengQQActivity activity = started(game, KTPluginUmengQQActivity.class);
        byte[] image = activity.getIntent().getByteArrayExtra("image");
        // The 600 by 600 noise picture reaches the activity as fewer than 32,768 bytes.
        assertTrue(image.length > 0 && image.length < 32 * 1024);
        assertEquals(Arrays.asList("hello"), shared.ok);
        assertTrue(shared.failed.isEmpty());
        // The share activity then starts an intent aimed at the client app's package.
        assertEquals("com.tencent.mobileqq", shadowOf(activity).getNextStartedActivity().getPackage());

        Result out = new Result();
        qq.clearAuthorization(game, null, out);
        assertEquals(1, out.ok.size());
        assertNull(qq.account(game, null, null));
        // Signing out also leaves OauthHelper reporting QZONE as not authenticated.
        assertFalse(OauthHelper.isAuthenticated(game, SHARE_MEDIA.QZONE));
    }

    @Test
    public void cancelErrorAuthorizeBeforeUserInfoAndEmptyImage() {
        install("com.tencent.mobileqq");
        Result cancel = new Result();
        qq.authorize(game, null, cancel);
        answer(started(game, KTPluginUmengQQActivity.class), Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED gives 11005 and RESULT_FIRST_USER gives 11006; neither leaves an
        // account.
        assertEquals(11005, cancel.code());
        Result error = new Result();
        qq.authorize(game, null, error);
        answer(started(game, KTPluginUmengQQActivity.class), Activity.RESULT_FIRST_USER, null);
        assertEquals(11006, error.code());
        assertNull(qq.account(game, null, null));

        Result info = new Result();
        qq.requestUserInfo(game, null, info);
        // Not signed in, so the user info request goes through a sign-in that has to be answered.
        answer(started(game, KTPluginUmengQQActivity.class), Activity.RESULT_OK, user("q2", 1));
        KTSNSUser user = (KTSNSUser) info.ok.get(0);
        assertEquals("q2", user.getUserId());
        assertEquals(2, user.getGender());

        Result empty = new Result();
        // Clears earlier starts so the null check below sees only what this share starts.
        shadowOf(game).clearNextStartedActivities();
        qq.postStatus(game, share("hello", ""), empty);
        // An empty image string fails with 11003, with no success and no activity started.
        assertEquals(11003, empty.code());
        assertTrue(empty.ok.isEmpty());
        assertNull("nothing shared", shadowOf(game).getNextStartedActivity());
    }
}
