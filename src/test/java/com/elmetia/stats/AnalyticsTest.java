/*
 * Checks the Analytics calls through the messages Robolectric's ShadowLog keeps under the tag
 * "AnalyticsAgent". The ids come from KTConfig's static fields, which tearDown resets to null
 * after the test.
 */
package com.elmetia.stats;

import static org.junit.Assert.*;

import android.content.Context;

import com.elmetia.config.KTConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Returns the logged messages in the order they were logged.
     */
    private static List<String> log() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsAgent")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @After
    public void tearDown() {
        KTConfig.primaryAnalyticsId = null;
        KTConfig.secondaryAnalyticsId = null;
    }

    @Test
    public void usageIsReportedOncePerEnabledPeriodAndEventsGoUnderTheirIds() {
        Context context = RuntimeEnvironment.getApplication();
        KTConfig.primaryAnalyticsId = "primary-id";
        KTConfig.secondaryAnalyticsId = "secondary-id";
        Analytics.setEnabled(true);
        Analytics.reportUsage(context);
        Analytics.reportUsage(context);
        // A second reportUsage in the same enabled period logs nothing; calling setEnabled again
        // starts a new period, so the count reaches 2.
        assertEquals(1, Collections.frequency(log(), "event: primary-id, elmetia_used"));
        Analytics.setEnabled(true);
        Analytics.reportUsage(context);
        assertEquals(2, Collections.frequency(log(), "event: primary-id, elmetia_used"));

        Analytics.startSecondarySession(context);
        Analytics.logSecondaryEvent(context, "level_up", Collections.singletonMap("level", "3"));
        Analytics.endSecondarySession(context);
        List<String> log = log();
        // Indexes 2 to 4 follow the two usage events logged at 0 and 1.
        assertEquals("session start: secondary-id", log.get(2));
        assertEquals("event: secondary-id, level_up, {level=3}", log.get(3));
        assertTrue(log.get(4).startsWith("session end: secondary-id, "));

        // no id: nothing is sent
        KTConfig.primaryAnalyticsId = "";
        Analytics.setEnabled(true);
        Analytics.reportUsage(context);
        Analytics.endPrimarySession(context);
        // The size stays 5: two usage events, then session start, event and session end.
        assertEquals(5, log().size());
    }
}
