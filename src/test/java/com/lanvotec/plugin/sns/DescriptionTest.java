/*
 * Checks the values that each of the three SNS plug-ins describes itself with after onCreate on a
 * test game activity: names, category, version, priority, region, icons and share targets. The
 * expected values sit in arrays that line up with the plugins array by index.
 */
package com.lanvotec.plugin.sns;

import static org.junit.Assert.*;

import android.app.Activity;

import com.lanvotec.plugin.sns.qq.KTPluginUmengQQ;
import com.lanvotec.plugin.sns.sinaweibo.KTPluginUmengSinaWeibo;
import com.lanvotec.plugin.sns.weixin.KTPluginUmengWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DescriptionTest {

    /**
     * Always puts "size", even when it is null, and puts "target" only when one is given.
     */
    private static HashMap<String, Object> args(String size, String target) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("size", size);
        if (target != null) {
            args.put("target", target);
        }
        return args;
    }

    @Test
    public void eachPluginDescribesItselfFromItsResources() {
        Activity game = SnsTestSupport.game();
        KTPluginSnsBase[] plugins = {new KTPluginUmengQQ(), new KTPluginUmengSinaWeibo(), new KTPluginUmengWX()};
        String[] names = {"QQ", "SinaWeibo", "WeiXin"};
        String[] localized = {"QQ", "新浪微博", "微信好友"};
        for (int i = 0; i < plugins.length; i++) {
            KTPluginSnsBase p = plugins[i];
            p.onCreate(game);
            assertEquals(names[i], p.getName(game));
            assertEquals(localized[i], p.localizedName(game));
            assertEquals("sns", p.getCategory(game));
            assertEquals("1.0.0", p.getVersion(game));
            // Expected priorities are 2 for QQ, 3 for SinaWeibo and 1 for WeiXin.
            assertEquals(new int[] {2, 3, 1}[i], p.getPriority(game));
            assertEquals("China", p.region(game, null, null));
            assertEquals("China", p.property(game, "region"));
            assertNotNull(p.property(game, "image.type"));
            assertNotNull(p.localizedIcon(game, null, null));
            assertNotNull(p.localizedIcon(game, args("MEDIUM", names[i]), null));
        }
        // Icons are null for these args: size "small" with no target on the QQ plug-in, and size
        // "medium" with target "QQ" on the Sina Weibo one.
        assertNull(plugins[0].localizedIcon(game, args("small", null), null));
        assertNull(plugins[1].localizedIcon(game, args("medium", "QQ"), null));
        assertArrayEquals(new String[] {"QQ"}, plugins[0].shareableTargets(game, null, null));
        assertArrayEquals(new String[] {"SinaWeibo"}, plugins[1].shareableTargets(game, null, null));
        // WeChat: a friend target or a circle target, each with its own name
        String[] targets = plugins[2].shareableTargets(game, null, null);
        assertArrayEquals(new String[] {"WeiXin", "WeiXinCircle"}, targets);
        assertEquals("微信朋友圈", plugins[2].localizedName(game, args(null, targets[1]), null));
        // With no target, WeiXin's localized name is the circle name, the same as for targets[1];
        // only targets[0] gives the friend name.
        assertEquals("微信朋友圈", plugins[2].localizedName(game, args(null, null), null));
        assertEquals("微信好友", plugins[2].localizedName(game, args(null, targets[0]), null));
    }
}
