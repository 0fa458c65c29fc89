/*
 * Pure formatting rules checked on fixed inputs, with no backend. Robolectric supplies only the
 * application context for the string resources.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Context;

import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.controller.TimeAgoFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The rules the comment rows are written with: how old a comment reads, and how counts shorten.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Durations are in milliseconds, which formatTimeAgo takes.
     */
    private static final long MINUTE = 60000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @Test
    public void timeAgoPicksTheLargestWholeUnit() {
        Context context = RuntimeEnvironment.getApplication();
        // Both 59 s and 61 s read as "hozirgina", so minutes start later than one whole minute. 5
        // min 59 s gives 5, so units are cut down, not rounded. Exactly one hour, day or year
        // reads "bir". A year is 365 days, so 365 days minus 1 ms is still 364 days.
        assertEquals("hozirgina", TimeAgoFormatter.formatTimeAgo(context, 59000));
        assertEquals("hozirgina", TimeAgoFormatter.formatTimeAgo(context, MINUTE + 1000));
        assertEquals("5 daqiqa oldin", TimeAgoFormatter.formatTimeAgo(context, 5 * MINUTE + 59000));
        assertEquals("bir soat oldin", TimeAgoFormatter.formatTimeAgo(context, HOUR));
        assertEquals("23 soat oldin", TimeAgoFormatter.formatTimeAgo(context, DAY - 1));
        assertEquals("bir kun oldin", TimeAgoFormatter.formatTimeAgo(context, DAY));
        assertEquals("364 kun oldin", TimeAgoFormatter.formatTimeAgo(context, 365 * DAY - 1));
        assertEquals("bir yil oldin", TimeAgoFormatter.formatTimeAgo(context, 365 * DAY));
        assertEquals("2 yil oldin", TimeAgoFormatter.formatTimeAgo(context, 2 * 365 * DAY));
    }

    @Test
    public void countsShortenToThousandsAndMillions() {
        // Values under 1000 stay unchanged. Above that, one decimal is cut, not rounded: 1599
        // gives 1.5K, and 999999 gives 999.9K rather than 1M. A zero decimal is dropped, so 1000
        // gives "1K".
        assertEquals("999", AppController.formatCount(999));
        assertEquals("1K", AppController.formatCount(1000));
        assertEquals("1.5K", AppController.formatCount(1599));
        assertEquals("999.9K", AppController.formatCount(999999));
        assertEquals("2.5M", AppController.formatCount(2500000));
    }
}
