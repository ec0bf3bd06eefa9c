/*
 * Stand-in for the carrier billing library (no registry serves it, and no carrier is reachable).
 * pay never charges: it always answers unpaid (payFailed with NOT_PAID). exit asks the player in
 * a dialog whose buttons call the listener's exit or cancel; moreGame says that no catalogue is
 * at hand.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Map;

public class EgamePay {
    public static final int NOT_PAID = -1;

    public static void init(Activity activity) {
    }

    public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
        listener.payFailed(params, NOT_PAID);
    }

    public static void exit(Activity activity, final EgameExitListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.exit();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .show();
    }

    public static void moreGame(Activity activity) {
        Toast.makeText(activity, "More games: none at hand", Toast.LENGTH_SHORT).show();
    }
}
