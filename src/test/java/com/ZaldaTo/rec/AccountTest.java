/*
 * Exercises the SDK's account handling against a local RecPlayServer: anonymous registration at
 * start-up, binding a game or third-party account to that user, and logging in after the profile
 * changes. setUp has already run RecPlay.initialize and waited for the SDK threads, so each test
 * begins with the first server user registered and saved. To check what the next start sends, a
 * test calls freshProcess, initialize and awaitSdkThreads in that order. The server's count,
 * lastFields and users show which requests arrived and with which fields.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ZaldaTo.rec.share.AuthorizerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Properties;

import stub.server.RecPlayServer;

/** The account, from the start-up check to sync, sign-in and profile changes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private RecPlayServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Called before the server starts and again in tearDown, so each test begins and ends with
        // a reset SDK process.
        SdkTestSupport.freshProcess();
        server = SdkTestSupport.startServer();
        app = SdkTestSupport.readyDevice();
        RecPlay.initialize(app);
        // The assertions read the saved user straight after setUp, which holds only once the
        // start-up registration has finished on the SDK threads.
        SdkTestSupport.awaitSdkThreads();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.freshProcess();
        server.stop();
    }

    /**
     * A login request carrying only a username and a password; every other field keeps its
     * default.
     */
    private static Authorizer.User user(String username, String password) {
        Authorizer.User user = new Authorizer.User();
        user.setUsername(username);
        user.setPassword(password);
        return user;
    }

    @Test
    public void startUpRegistersAnAnonymousUserAndLogsItInOnTheNextStart() throws Exception {
        // The registration made in setUp created the server's first user, so uid is 1 and the
        // saved password is the one the server holds.
        Authorizer.User saved = RecPlay.getAuthorizer().getUser();
        assertEquals(1, saved.getUid());
        assertEquals("guest1", saved.getUsername());
        assertEquals(server.users.get(0).password, saved.getPassword());

        // A second start with a saved user logs in rather than registering again: create_user
        // stays at 1 and one login arrives, carrying the saved name, password and app id.
        SdkTestSupport.freshProcess();
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
        assertEquals(1, server.count("create_user"));
        assertEquals(1, server.count("login"));
        Map<String, String> login = server.lastFields.get("login");
        assertEquals("guest1", login.get("username"));
        assertEquals(saved.getPassword(), login.get("userpwd"));
        assertEquals("host-app-id", login.get("app_id"));
        assertEquals(saved.getPassword(), RecPlay.getAuthorizer().getUser().getPassword());
    }

    @Test
    public void syncAndOAuthorLoginBindTheGamesAccountToTheUser() throws Exception {
        Authorizer.User player = new Authorizer.User();
        player.setOpenId("player-7");
        player.setNick("Hero");
        // sync turns the existing server user into type cp with the given openid, and the saved
        // user takes the nick.
        assertTrue(RecPlay.sync(player));
        assertEquals("cp", server.users.get(0).type);
        assertEquals("player-7", server.users.get(0).openId);
        assertEquals("Hero", RecPlay.getAuthorizer().getUser().getNick());

        // The third-party login binds to the same uid 1 and adds no server user; the test waits
        // for the SDK threads before it reads the saved openid, type and avatar.
        assertTrue(RecPlay.oAuthorLogin("qq-42", "qq", "QQ Hero", "http://avatars/42.png"));
        SdkTestSupport.awaitSdkThreads();
        Authorizer.User saved = RecPlay.getAuthorizer().getUser();
        assertEquals(1, saved.getUid());
        assertEquals("qq-42", saved.getOpenId());
        assertEquals("qq", saved.getType());
        assertEquals("http://avatars/42.png", saved.getAvatars());
        assertEquals(1, server.users.size());

        // the next start logs the kept bound user in by uid, openid and type
        SdkTestSupport.freshProcess();
        RecPlay.initialize(app);
        SdkTestSupport.awaitSdkThreads();
        // The total of three includes the earlier logins as well as this restart's; the last login
        // sends uid, openid and type.
        assertEquals(3, server.count("login"));
        Map<String, String> login = server.lastFields.get("login");
        assertEquals("1", login.get("uid"));
        assertEquals("qq-42", login.get("openid"));
        assertEquals("qq", login.get("type"));
        assertEquals("qq-42", RecPlay.getAuthorizer().getUser().getOpenId());
    }

    @Test
    public void loginByMobileOrUsernameAfterUpdateAndServerCodesBecomeExceptionCodes() throws Exception {
        // updateUserInfo takes the current password as its second argument; the new name, nick and
        // password, and the mobile number in the extra properties, go to the server.
        Authorizer auth = RecPlay.getAuthorizer();
        Authorizer.User me = auth.getUser();
        String oldPassword = me.getPassword();
        me.setUsername("hero");
        me.setNick("Hero");
        me.setPassword("secret");
        Properties extra = new Properties();
        extra.setProperty("mobile", "13800138000");
        me.setExtProp(extra);
        assertTrue(auth.updateUserInfo(me, oldPassword));
        assertEquals("hero", auth.getUser().getUsername());

        // 11 digits starting with 1 are a mobile number, anything else a username
        assertEquals(1, auth.login(user("13800138000", "secret")).getUid());
        // 13800138000 has 11 digits and starts with 1, so it goes in the mobile field.
        assertEquals("13800138000", server.lastFields.get("login").get("mobile"));
        // Both forms reach uid 1, and the password of the last successful login becomes the saved
        // one.
        assertEquals(1, auth.login(user("hero", "secret")).getUid());
        assertEquals("hero", server.lastFields.get("login").get("username"));
        assertEquals("secret", auth.getUser().getPassword());

        // Each row pairs a refused login with the code its AuthorizerException must carry: 1003
        // for the right name with a wrong password, and 1002 for 23800138000, which starts with 2
        // and so is sent as a username the server does not hold.
        Object[][] refused = {{user("hero", "wrong"), 1003}, {user("23800138000", "secret"), 1002}};
        for (Object[] each : refused) {
            try {
                auth.login((Authorizer.User) each[0]);
                fail();
            } catch (AuthorizerException e) {
                assertEquals(each[1], e.getCode());
            }
        }
        try {
            // A wrong current password makes updateUserInfo throw with the same 1003 that a wrong
            // login password gives.
            auth.updateUserInfo(me, "wrong");
            fail();
        } catch (AuthorizerException e) {
            assertEquals(1003, e.getCode());
        }
    }
}
