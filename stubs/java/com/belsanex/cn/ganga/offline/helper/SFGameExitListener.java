/*
 * Stand-in for the pay framework's exit listener (the framework is not in the project and no
 * registry serves it): a channel adapter tells the game whether the player chose to exit.
 */
package com.belsanex.cn.ganga.offline.helper;

public interface SFGameExitListener {
    void onGameExit(boolean exit);
}
