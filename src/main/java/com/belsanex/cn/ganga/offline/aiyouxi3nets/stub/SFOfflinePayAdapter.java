/*
 * Runs a purchase through EgamePay for one configured pay point and reports the outcome. pay()
 * looks up the point by numeric id, stores it with the caller's context and listener, and posts
 * message 1 to a main-looper handler. That handler calls EgamePay.pay with the point's code, and
 * the SDK answers through payCancel, payFailed or paySuccess on this object. A point whose count
 * exceeds 1 is charged that many times before the listener hears of success. Each outcome is
 * logged by record and ends with SFUtilsInterface.sp(false).
 */
package com.belsanex.cn.ganga.offline.aiyouxi3nets.stub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineConfigLoader.SFAiyouxiAppPayInfo;
import com.belsanex.cn.ganga.offline.aiyouxi3nets.stub.SFOfflineConfigLoader.SFAiyouxiAppPayPoint;
import com.belsanex.cn.ganga.offline.basic.IPW;
import com.belsanex.cn.ganga.offline.basic.SFPayAdapter;
import com.belsanex.cn.ganga.offline.basic.SFUtilsInterface;
import com.belsanex.cn.ganga.offline.helper.SFIPayResultListener;

import java.util.HashMap;
import java.util.Map;

public class SFOfflinePayAdapter implements SFPayAdapter, EgamePayListener {

	private Context context = null;
	private SFAiyouxiAppPayPoint payPoint = null;
	private SFOfflineConfigLoader configLoader = null;
	private SFIPayResultListener payListener;
	/**
	 * Payments still to make for the current point; each pay() call resets it from payPoint.count.
	 */
	private int payCount = 0;
	private Handler handler = null;

	/**
	 * UTF-8 byte tables for the dialog's button and title text. new String turns them into text
	 * using the platform default charset.
	 */
	private final byte[] ok = new byte[] { (byte) 0xe7, (byte) 0xa1, (byte) 0xae, (byte) 0xe8, (byte) 0xae, (byte) 0xa4 };
	private final byte[] cancel = new byte[] { (byte) 0xe5, (byte) 0x8f, (byte) 0x96, (byte) 0xe6, (byte) 0xb6,
			(byte) 0x88 };
	private final byte[] title = new byte[] { (byte) 0xe6, (byte) 0xb8, (byte) 0xa9, (byte) 0xe9, (byte) 0xa6,
			(byte) 0xa8, (byte) 0xe6, (byte) 0x8f, (byte) 0x90, (byte) 0xe7, (byte) 0xa4, (byte) 0xba };

	@SuppressLint("NewApi")
	private void prepareSendHandler(Context ctx) {
		if (handler == null) {
			// Created once and kept. The handler reads the context and payPoint fields when a
			// message is handled, not when it is posted, so it uses whatever the latest pay()
			// stored. It is built from the context field, so pay() must set that field first.
			handler = new Handler(context.getMainLooper()) {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						HashMap<String, String> payParams = new HashMap<String, String>();
						payParams.put("toolsAlias", payPoint.code);
						payParams.put("priority", "sms");
						EgamePay.pay((Activity) context, payParams, SFOfflinePayAdapter.this);
					}
				}
			};
		}
	}

	@Override
	public boolean isPaid(Context context, String paramString) {
		// Always false; this adapter keeps no paid state.
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void pay(final Context context, String id, SFIPayResultListener payListener) {
		try {
			payPoint = null;
			this.payListener = payListener;
			this.context = context;
			configLoader = SFOfflineConfigLoader.instance();
			SFAiyouxiAppPayInfo payInfo = configLoader.getSFAiyouxiConfig();
			// A non-numeric id throws here. That case, a null config and an unknown id all land in
			// the catch, which calls sp(false) but does not notify payListener.
			int payId = Integer.parseInt(id);
			for (SFAiyouxiAppPayPoint point : payInfo.payPoints) {
				if (point.id == payId) {
					payPoint = point;
					payCount = payPoint.count;
					break;
				}
			}
			if (payPoint == null) {
				throw new Exception("DONT FIND PAY POINT");
			}
			// Posting through the handler runs EgamePay.pay on the main looper, even if pay() is
			// called from another thread.
			prepareSendHandler(context);
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		} catch (Throwable t) {
			SFUtilsInterface.sp(false);
		}
	}

	@Override
	public void setPaid(Context context, String paramString) {
	}

	@Override
	public byte[] call(Context context, byte[] data) {
		return null;
	}

	@Override
	public boolean recharge(Context context, String id, int price, String chargeDesc, String sign,
			SFIPayResultListener payListener) {
		return false;
	}

	@Override
	public void showUI(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		try {
			builder.setTitle(new String(title));
			// payPoint must already be set by pay(). Otherwise this line throws, and the catch
			// only calls sp(false).
			builder.setMessage(payPoint.note);
			builder.setPositiveButton(new String(ok), new OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					prepareSendHandler(context);
					if (handler != null) {
						handler.sendEmptyMessage(1);
					}
					dialog.dismiss();
					// sp(false) runs right after the message is posted, before the SDK reports any
					// result.
					SFUtilsInterface.sp(false);
				}
			});
			builder.setNegativeButton(new String(cancel), new OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					payListener.onCanceled("");
					SFUtilsInterface.sp(false);
					record(65535, "CANCEL");
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					payListener.onCanceled("");
					SFUtilsInterface.sp(false);
					record(65535, "CANCEL");
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
			// Touches outside the dialog no longer dismiss it, but a back-key cancel still reaches
			// the OnCancelListener above.
			ad.setCanceledOnTouchOutside(false);
		} catch (Throwable e) {
			SFUtilsInterface.sp(false);
		}
	}

	private void record(int status, String result) {
		try {
			IPW pw = SFUtilsInterface.iw();
			// Builds an event: I32 118, a U32 placeholder, then the id from gi, point id, gv and
			// gc values, price, status, timestamp and result text. Status is 0 for success and
			// 65535 for a cancel or failure.
			pw.writeI32(118);
			pw.writeU32(0);
			pw.writeI64(SFUtilsInterface.gi());
			pw.writeI32(payPoint.id);
			pw.writeI32(SFUtilsInterface.gv(SFChannelAdapter.class.getName()));
			pw.writeUTF8WithLength(SFUtilsInterface.gc(SFChannelAdapter.class.getName()), 2);
			pw.writeI32(payPoint.price);
			pw.writeI16(status);
			pw.writeI64(System.currentTimeMillis());
			pw.writeUTF8WithLength(result, 2);
			// Back-fills the placeholder at offset 4 with the byte count after the first 8; for
			// example, a 60-byte record stores 52. Any error during recording is swallowed.
			pw.writeI32At(pw.getLength() - 8, 4);
			SFUtilsInterface.a(pw.toByteArray(), pw.getLength());
			SFUtilsInterface.up(context);
		} catch (Throwable t) {
		}
	}

	@Override
	public void payCancel(Map<String, String> params) {
		payListener.onCanceled("CANCEL");
		record(65535, "CANCEL");
		SFUtilsInterface.sp(false);
	}

	@Override
	public void payFailed(Map<String, String> params, int errorCode) {
		payListener.onFailed("FAILED");
		Log.e("ganga", "" + errorCode);
		record(65535, "" + errorCode);
		SFUtilsInterface.sp(false);
	}

	@Override
	public void paySuccess(Map<String, String> params) {
		// For a count of 3, the first two successes lower payCount to 2 and then 1, each posting
		// another charge. The third success reports to the listener.
		if (payCount > 1) {
			payCount--;
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		} else {
			payListener.onSuccess("SUCCESS");
			// Only after the last charge is the purchase passed to SFUtilsInterface.s with the
			// point's id, pay type and pay time.
			SFUtilsInterface.s(SFUtilsInterface.getCtx(), payPoint.id, payPoint.iPayType, payPoint.iPayTime);
			record(0, "SUCCESS");
			SFUtilsInterface.sp(false);
		}
	}
}
