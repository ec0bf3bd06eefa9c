/*
 * Stand-in for the pay framework's pay result listener (the framework is not in the project and
 * no registry serves it): a pay adapter reports each pay's end through it.
 */
package com.belsanex.cn.ganga.offline.helper;

public interface SFIPayResultListener {
    void onSuccess(String result);

    void onFailed(String result);

    void onCanceled(String result);
}
