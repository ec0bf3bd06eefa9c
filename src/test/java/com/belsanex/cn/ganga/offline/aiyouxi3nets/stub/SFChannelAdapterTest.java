/*
 * Tests drive SFChannelAdapter's basic, pay and logo adapters on a Robolectric GameActivity, the
 * way the pay framework calls them. Each listener callback is recorded as "kind result" text, and
 * pay outcomes are also checked by parsing the records file in the activity's files directory.
 * SFOfflineConfigLoader keeps its config in the static field aiyouxiAppPayInfo, which is cleared
 * by reflection before and after each test. The sf.config system property is set to make the
 * loader look for another config name, and tearDown clears it. Dialog clicks and posted work run
 * by idling the main looper.
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineConfigLoader.SFAiyouxiAppPayInfo;
import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineConfigLoader.SFAiyouxiAppPayPoint;
import com.belsanex.cn.ganga.offline.basic.SFBasicAdapter;
import com.belsanex.cn.ganga.offline.basic.SFUtilsInterface;
import com.belsanex.cn.ganga.offline.helper.SFIPayResultListener;
import com.example.host.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The adapter driven as its pay framework drives it; the host's config has points 1 (count 1) and 2 (count 2). */
@RunWith(RobolectricTestRunner.class)
public class SFChannelAdapterTest {
    /**
     * Holds the callbacks in the order they arrive; the tests compare the whole list.
     */
    private final List<String> results = new ArrayList<String>();
    private final SFIPayResultListener listener = new SFIPayResultListener() {
        public void onSuccess(String r) {
            results.add("success " + r);
        }

        public void onFailed(String r) {
            results.add("failed " + r);
        }

        public void onCanceled(String r) {
            results.add("canceled " + r);
        }
    };
    private Activity activity;
    private SFChannelAdapter factory;
    private SFOfflinePayAdapter pay;

    @Before
    public void setUp() throws Exception {
        // Clears any cached config so this test's loader reads the config again.
        setCachedConfig(null);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        factory = new SFChannelAdapter();
        // The basic adapter is created and given onInit before the pay adapter is created, as the
        // framework does.
        factory.createBasicAdapter(activity, "").onInit(activity);
        pay = (SFOfflinePayAdapter) factory.createPayAdapter(activity, "");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("sf.config");
        setCachedConfig(null);
    }

    @Test
    public void factoryBuildsEachAdapterOnce() {
        // After the first creation the arguments are ignored: a null activity or another string
        // still returns the same instance.
        assertSame(factory.createBasicAdapter(activity, ""), factory.createBasicAdapter(null, "other"));
        assertSame(pay, factory.createPayAdapter(null, null));
        assertSame(factory.createLogoAdapter(activity, ""), factory.createLogoAdapter(activity, "other"));
    }

    @Test
    public void exitDialogTellsTheGameTheChoiceAndOpenUrlTargetsTheBrowser() {
        SFBasicAdapter basic = factory.createBasicAdapter(activity, "");
        final List<Boolean> exits = new ArrayList<Boolean>();
        basic.onExit(activity, exits::add);
        // The positive button gives true to the exit callback and the negative one gives false.
        click(DialogInterface.BUTTON_POSITIVE);
        basic.onExit(activity, exits::add);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(true, false), exits);

        ((SFOfflineBasicAdapter) basic).openUrl(activity, "http://127.0.0.1/games");
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        // openUrl starts an intent aimed at the browser package, with the URL as its data.
        assertEquals("com.android.browser", opened.getComponent().getPackageName());
        assertEquals("http://127.0.0.1/games", opened.getDataString());
    }

    @Test
    public void payAsksBillingWhichAnswersUnpaidAndKeepsARecord() throws Exception {
        // Point 1 with a price of 200 from the config; billing answers unpaid here, so the
        // listener gets onFailed("FAILED").
        pay.pay(activity, "1", listener);
        idle();
        assertEquals(Arrays.asList("failed FAILED"), results);
        // The status 65535 is the record's status short read unsigned, meaning all 16 bits are
        // set.
        assertEquals(Arrays.asList("1 200 65535 -1"), records());
    }

    @Test
    public void unknownOrNonNumericIdAsksBillingNothing() throws Exception {
        // "999" is not a point in the config and "one" is not a number; neither one gives a
        // callback or a record.
        pay.pay(activity, "999", listener);
        pay.pay(activity, "one", listener);
        idle();
        assertEquals(0, results.size());
        assertEquals(0, records().size());
    }

    @Test
    public void countOfTwoAsksBillingTwiceBeforeSuccess() throws Exception {
        pay.pay(activity, "2", listener);
        idle();
        // The first paySuccess after the first failure brings a second billing answer, which also
        // fails; the second paySuccess ends with success.
        pay.paySuccess(null);
        idle();
        assertEquals(Arrays.asList("failed FAILED", "failed FAILED"), results);
        pay.paySuccess(null);
        assertEquals("success SUCCESS", results.get(2));
        // Only the final record has status 0 and result SUCCESS; the two before it match the first
        // failure's record.
        assertEquals(Arrays.asList("2 600 65535 -1", "2 600 65535 -1", "2 600 0 SUCCESS"), records());
    }

    @Test
    public void payDialogShowsTheNoteAndCancelsOrAsksBilling() throws Exception {
        pay.pay(activity, "1", listener);
        idle();
        pay.showUI(activity);
        // The note shows the price of 200 as 2.00.
        assertEquals("100 gold coins for 2.00",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling the dialog reports canceled with an empty result and writes a CANCEL record;
        // confirming asks billing again, which fails.
        click(DialogInterface.BUTTON_NEGATIVE);
        pay.showUI(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("failed FAILED", "canceled ", "failed FAILED"), results);
        assertEquals(Arrays.asList("1 200 65535 -1", "1 200 65535 CANCEL", "1 200 65535 -1"), records());
    }

    @Test
    public void splashCallsBackOnceTheFadeIsOver() {
        final List<Boolean> done = new ArrayList<Boolean>();
        View view = factory.createLogoAdapter(activity, "").getAnimationView(activity, true, done::add);
        view.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Draws frames 1 to 116 with no callback; the 117th draw ends the fade and calls back with
        // false.
        for (int frame = 1; frame < 117; frame++) {
            view.draw(canvas);
        }
        assertEquals(0, done.size());
        view.draw(canvas);
        assertEquals(Arrays.asList(false), done);
    }

    @Test
    public void configGivesThePayPointsOrNullWhenMissingOrTruncated() throws Exception {
        SFAiyouxiAppPayInfo info = SFOfflineConfigLoader.instance().getSFAiyouxiConfig();
        StringBuilder points = new StringBuilder();
        for (SFAiyouxiAppPayPoint p : info.payPoints) {
            // Each point is written as "id count price code iPayType;".
            points.append(p.id).append(' ').append(p.count).append(' ').append(p.price).append(' ')
                    .append(p.code).append(' ').append(p.iPayType).append(';');
        }
        assertEquals("1 1 200 TOOL1 0;2 2 600 TOOL2 1;", points.toString());

        // The first call cached the host's config, so the cache is cleared here; without that,
        // changing the property would have no effect.
        setCachedConfig(null);
        System.setProperty("sf.config", "missing");
        assertNull(SFOfflineConfigLoader.instance().getSFAiyouxiConfig());

        // A copy of the host's config cut short, beside it on the class path.
        File host = new File(getClass().getResource("/assets/sfoffline_aiyouxi_3nets.data").toURI());
        File cut = new File(host.getParentFile(), "truncated_aiyouxi_3nets.data");
        byte[] all = Files.readAllBytes(host.toPath());
        // Drops the last 3 bytes; the loader must then return null rather than a partial config.
        Files.write(cut.toPath(), Arrays.copyOf(all, all.length - 3));
        System.setProperty("sf.config", "truncated");
        try {
            assertNull(SFOfflineConfigLoader.instance().getSFAiyouxiConfig());
        } finally {
            // Deletes the copy in finally so it does not stay on the class path when an assertion
            // fails.
            cut.delete();
        }
    }

    private static void idle() {
        // Runs the work posted to the main looper, such as dialog handlers and pay callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    private static void setCachedConfig(Object value) throws Exception {
        // The field is static, so the value is set with a null target.
        Field field = SFOfflineConfigLoader.class.getDeclaredField("aiyouxiAppPayInfo");
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The records handed on, each as "point price status result", checking the layout: I32 118,
     * the length after the first 8 bytes, I64, I32 point, I32, string, I32 price, I16 status, I64
     * time, string.
     */
    private List<String> records() throws Exception {
        List<String> list = new ArrayList<String>();
        File file = new File(activity.getFilesDir(), SFUtilsInterface.RECORDS);
        // A missing records file gives an empty buffer and so an empty list.
        ByteBuffer in = ByteBuffer.wrap(file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        while (in.hasRemaining()) {
            assertEquals(118, in.getInt());
            // The length counts the bytes after the type and length ints, so after those first 8
            // bytes a length of 40 puts the end at position 48.
            int end = in.getInt() + in.position();
            in.getLong();
            int point = in.getInt();
            // Skips an int and a string that the tests do not check.
            in.getInt();
            string(in);
            int price = in.getInt();
            // Masks with 0xFFFF so the short reads unsigned; all bits set gives 65535, not -1.
            int status = in.getShort() & 0xFFFF;
            in.getLong();
            list.add(point + " " + price + " " + status + " " + string(in));
            // Each record must be read exactly up to its stated end.
            assertEquals(end, in.position());
        }
        return list;
    }

    private static String string(ByteBuffer in) {
        // Each string is a big-endian short length followed by that many UTF-8 bytes.
        byte[] b = new byte[in.getShort()];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
