/*
 * Stand-in for the statistics library's send strategy (no registry serves that library).
 * Only the value the SDK passes is here.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START
}
