/*
 * Stand-in for the pay framework's splash callback: a logo adapter's view calls it when its
 * animation is over.
 */
package com.belsanex.cn.ganga.offline.basic;

public interface SFAnimationCompleteCallback {
    void onAnimationCompleted(boolean isCancelled);
}
