/*
 * Wraps the AnalyticsAgent with two configured ids, primary and secondary; every session or event
 * call is skipped when its id is empty. A static flag makes reportUsage send a single usage event:
 * logPrimaryEvent clears the flag whenever the primary id is set, and setEnabled sets it again.
 */
package com.elmetia.stats;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.analytics.AnalyticsAgent;
import com.elmetia.config.KTConfig;

import java.util.Map;

/**
 * 数据统计
 */
public class Analytics {
	/**
	 * Starts true, so the first reportUsage call sends. It is cleared only inside
	 * logPrimaryEvent's non-empty-id branch, so with an empty primary id it stays true.
	 */
	private static boolean enabled = true;

	public static void startSecondarySession(Context context) {
		if (!TextUtils.isEmpty(KTConfig.secondaryAnalyticsId)) {
			AnalyticsAgent.startSession(context, KTConfig.secondaryAnalyticsId);
		}
	}

	public static void endSecondarySession(Context context) {
		if (!TextUtils.isEmpty(KTConfig.secondaryAnalyticsId)) {
			AnalyticsAgent.endSession(context, KTConfig.secondaryAnalyticsId);
		}
	}

	public static void endPrimarySession(Context context) {
		if (!TextUtils.isEmpty(KTConfig.primaryAnalyticsId)) {
			AnalyticsAgent.endSession(context, KTConfig.primaryAnalyticsId);
		}
	}

	public static void doNothing(Context context, String id) {
	}

	public static void logPrimaryEvent(Context context, String id, Map<String, String> parameters) {
		if (!TextUtils.isEmpty(KTConfig.primaryAnalyticsId)) {
			// Cleared before logging, so even a direct call to this method stops later reportUsage
			// calls from sending until setEnabled(true).
			enabled = false;
			AnalyticsAgent.logEvent(context, KTConfig.primaryAnalyticsId, id, parameters);
		}
	}

	/**
	 * Same as logPrimaryEvent but leaves the usage flag alone, so reportUsage still sends
	 * afterwards.
	 */
	public static void logEventWithoutFlag(Context context, String id, Map<String, String> parameters) {
		if (!TextUtils.isEmpty(KTConfig.primaryAnalyticsId)) {
			AnalyticsAgent.logEvent(context, KTConfig.primaryAnalyticsId, id, parameters);
		}
	}

	public static void logSecondaryEvent(Context context, String id, Map<String, String> parameters) {
		if (!TextUtils.isEmpty(KTConfig.secondaryAnalyticsId)) {
			AnalyticsAgent.logEvent(context, KTConfig.secondaryAnalyticsId, id, parameters);
		}
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}
	
	/**
	 * Sends "elmetia_used" at most once per enabled period, because logPrimaryEvent itself clears
	 * the flag.
	 */
	public static void reportUsage(Context context) {
		if (enabled) {
			logPrimaryEvent(context, "elmetia_used", null);
		}
	}
}
