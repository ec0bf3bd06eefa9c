/*
 * Drives a pay-framework factory through six JUnit tests under Robolectric and prints what each
 * call returns or shows. Before every test, loadAdapter builds a resumed GameActivity and a new
 * SFChannelAdapter, then asks it for a basic adapter (initialised with onInit) and a pay adapter.
 * The tests then exercise lifecycle, dialog, pay, splash and config calls on these objects.
 * NAME_ASCENDING fixes the run order from step1 to step6, so static state such as
 * SFUtilsInterface.paying and files in the app's files directory carry forward in that order.
 * Dialogs are answered by clicking a button on the latest AlertDialog and then draining the main
 * looper, so callbacks posted by the click run before anything is printed.
 */
package com.example.host.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFChannelAdapter;
import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineBasicAdapter;
import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineConfigLoader;
import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineConfigLoader.SFAiyouxiAppPayPoint;
import com.belsanex.cn.ganga.offline.basic.SFAnimationCompleteCallback;
import com.belsanex.cn.ganga.offline.basic.SFBasicAdapter;
import com.belsanex.cn.ganga.offline.basic.SFPayAdapter;
import com.belsanex.cn.ganga.offline.basic.SFUtilsInterface;
import com.belsanex.cn.ganga.offline.helper.SFIPayResultListener;
import com.example.host.GameActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The pay framework's part: it loads the channel adapter (SFChannelAdapter), builds its three
 * adapters and drives the jobs in the game's activity, printing what each returned. The carrier
 * billing stand-in answers unpaid, so every pay ends in onFailed.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayExample {
    /**
     * One listener is shared by every pay call and only prints. The printed line shows which of
     * the three outcomes the adapter reported and the string it passed; the canceled result is
     * printed in quotes.
     */
    private final SFIPayResultListener listener = new SFIPayResultListener() {
        public void onSuccess(String result) {
            System.out.println("  onSuccess(" + result + ")");
        }

        public void onFailed(String result) {
            System.out.println("  onFailed(" + result + ")");
        }

        public void onCanceled(String result) {
            System.out.println("  onCanceled(\"" + result + "\")");
        }
    };
    /**
     * These fields are reassigned by loadAdapter before each test, so each test starts with a new
     * activity, factory and adapters.
     */
    private Activity activity;
    private SFChannelAdapter factory;
    private SFBasicAdapter basic;
    private SFPayAdapter pay;

    @Before
    public void loadAdapter() {
        // setup() takes the activity through create, start and resume before any adapter sees it.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        factory = new SFChannelAdapter();
        // onInit runs on the basic adapter before the pay adapter is requested. Every test then
        // works with both adapters against this same activity.
        basic = factory.createBasicAdapter(activity, "game");
        basic.onInit(activity);
        pay = factory.createPayAdapter(activity, "game");
    }

    @Test
    public void step1Factory() {
        // Identity (==) checks compare a second createBasicAdapter and createPayAdapter call with
        // the adapters from loadAdapter, and two createLogoAdapter calls with each other. The line
        // prints true only when all three pairs are the same objects. The id is printed in hex.
        System.out.println("factory: id " + Long.toHexString(factory.getId()) + ", type " + factory.getType()
                + ", adapters reused: " + (basic == factory.createBasicAdapter(activity, "game")
                && pay == factory.createPayAdapter(activity, "game")
                && factory.createLogoAdapter(activity, "game") == factory.createLogoAdapter(activity, "game")));
    }

    @Test
    public void step2BasicAdapter() {
        // Pause and resume are called first, so the queries below run after one full lifecycle
        // round trip.
        basic.onPause(activity);
        basic.onResume(activity);
        System.out.println("basic: music enabled " + basic.isMusicEnabled(activity));
        basic.viewMoreGames(activity);
        // ShadowToast returns the text of the most recent toast, which is null if viewMoreGames
        // raised none.
        System.out.println("  more games: " + ShadowToast.getTextOfLatestToast());
        ((SFOfflineBasicAdapter) basic).openUrl(activity, "http://127.0.0.1/games");
        // getNextStartedActivity takes the intent that openUrl started. The next line prints its
        // component and data URI.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("  open url: " + opened.getComponent().flattenToShortString() + " " + opened.getDataString());
        // Each onExit call opens its own dialog. click then presses a button on the latest dialog,
        // so each onExit must come right before its click. The lambda prints the value the adapter
        // hands back for that button.
        basic.onExit(activity, exit -> System.out.println("  exit dialog, Cancel: onGameExit(" + exit + ")"));
        click(DialogInterface.BUTTON_NEGATIVE);
        basic.onExit(activity, exit -> System.out.println("  exit dialog, Exit: onGameExit(" + exit + ")"));
        click(DialogInterface.BUTTON_POSITIVE);
        basic.onDestroy(activity);
    }

    @Test
    public void step3Pay() {
        // Four ids, one of them not a number, each go through the same sequence: call sp(true),
        // pay, drain the looper, then print the static paying field.
        for (String id : new String[] {"1", "2", "999", "one"}) {
            System.out.println("pay " + id + ":");
            SFUtilsInterface.sp(true);
            pay.pay(activity, id, listener);
            // Draining the main looper lets any listener callback posted by pay run before the
            // flag is read.
            idle();
            System.out.println("  paying flag after: " + SFUtilsInterface.paying);
        }
        // File.length returns 0 when the records file does not exist, so "0 bytes" covers both an
        // empty file and a missing one.
        File records = new File(activity.getFilesDir(), SFUtilsInterface.RECORDS);
        System.out.println("  records handed on: " + records.length() + " bytes");
    }

    @Test
    public void step4PayDialog() {
        System.out.println("pay 2, then the pay dialog:");
        // The pay for id 2 runs and its queued work is drained before showUI, so the dialog is
        // opened after that pay has settled.
        pay.pay(activity, "2", listener);
        idle();
        pay.showUI(activity);
        System.out.println("  dialog message: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        System.out.println("  Cancel:");
        click(DialogInterface.BUTTON_NEGATIVE);
        // Cancel closes the first dialog, so showUI is called again to get a dialog for the OK
        // click.
        pay.showUI(activity);
        System.out.println("  OK:");
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void step5LogoSplash() {
        // A one-element array lets the anonymous callback set a flag that the loop below reads,
        // because captured locals must be effectively final.
        final boolean[] done = {false};
        View view = factory.createLogoAdapter(activity, "game").getAnimationView(activity, true,
                new SFAnimationCompleteCallback() {
                    public void onAnimationCompleted(boolean isCancelled) {
                        done[0] = true;
                        System.out.print("splash: onAnimationCompleted(" + isCancelled + ")");
                    }
                });
        activity.setContentView(view);
        // The view gets 480x800 bounds by hand because no real window lays it out. The bitmap
        // canvas below has the same size.
        view.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        int frames = 0;
        // Frames are drawn until the callback sets done or 1000 draws have run. If the splash
        // never completes, the line prints 1000 frames without the callback text before it.
        while (!done[0] && frames < 1000) {
            view.draw(canvas);
            frames++;
        }
        System.out.println(" after " + frames + " frames");
    }

    @Test
    public void step6ChannelConfig() {
        System.out.println("channel config:");
        // Reads the pay points from the config loader's singleton and prints every field of each
        // point.
        for (SFAiyouxiAppPayPoint p : SFOfflineConfigLoader.instance().getSFAiyouxiConfig().payPoints) {
            System.out.println("  point " + p.id + ": code " + p.code + ", price " + p.price + ", count " + p.count
                    + ", note \"" + p.note + "\"");
        }
    }

    /**
     * Runs all tasks already queued on the main looper, on the calling thread.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the given button on the most recently shown AlertDialog, then drains the looper so
     * the button's handler and anything it posts have run.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }
}
