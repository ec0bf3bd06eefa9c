/*
 * Stand-in for the pay framework's pay adapter: the framework's pay calls, handed on to the
 * channel.
 */
package com.belsanex.cn.ganga.offline.basic;

import android.content.Context;

import com.belsanex.cn.ganga.offline.helper.SFIPayResultListener;

public interface SFPayAdapter {
    boolean isPaid(Context context, String id);

    void pay(Context context, String id, SFIPayResultListener listener);

    void setPaid(Context context, String id);

    byte[] call(Context context, byte[] data);

    boolean recharge(Context context, String id, int price, String chargeDesc, String sign,
            SFIPayResultListener listener);

    void showUI(Context context);
}
