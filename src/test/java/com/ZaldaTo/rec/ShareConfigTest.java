/*
 * Checks that ShareConfig fills each #key# placeholder in its title, description and share content
 * from a map, either with the game's context or with the UI engine's LYContext wrapping it.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ZaldaTo.rec.ui.LYContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The default share texts with #key# placeholders. */
@RunWith(RobolectricTestRunner.class)
public class ShareConfigTest {

    @Test
    public void placeholdersAreFilledLiterallyAndNullValuesLeftEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        ShareConfig game = new ShareConfig(app);
        game.setDefaultTitle("#player# beat #boss#");
        game.setDefaultDesc("Level #level#, #level# stars for #price#");
        game.setShareContent("#player#: #url#");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("player", "Ann");
        // A null value becomes the empty string, which leaves the trailing space in "Ann beat ".
        values.put("boss", null);
        // A number is written as its text, and every occurrence of a key is filled, so #level#
        // gives 3 twice.
        values.put("level", 3);
        values.put("url", "http://127.0.0.1/video/play/1");
        values.put("price", "$5"); // taken literally, not as a group reference

        assertEquals("Ann beat ", game.getTitle(values));
        assertEquals("Level 3, 3 stars for $5", game.getDesc(values));
        assertEquals("Ann: http://127.0.0.1/video/play/1", game.getShareContent(values));
        // With no map, the template comes back unchanged.
        assertEquals("#player# beat #boss#", game.getTitle(null));
        // the UI engine reads them through its own context, which wraps the game's
        assertEquals("Level 3, 3 stars for $5", new ShareConfig(new LYContext(app, "")).getDesc(values));
    }
}
