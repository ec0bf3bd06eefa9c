/*
 * Stand-in for the carrier billing library's exit listener (no registry serves that library).
 */
package cn.egame.terminal.paysdk;

public interface EgameExitListener {
    void exit();

    void cancel();
}
