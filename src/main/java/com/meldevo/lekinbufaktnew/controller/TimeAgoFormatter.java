/*
 * Turns an elapsed time in milliseconds into a localized "time ago" string. It picks the largest
 * unit that fits: year, day, hour, then minute. It chooses the singular or plural string resource,
 * and fills in the count only when that resource holds a format placeholder.
 */
package com.meldevo.lekinbufaktnew.controller;

import android.annotation.SuppressLint;
import android.content.Context;

import com.meldevo.lekinbufaktnew.R;

public class TimeAgoFormatter {
    /**
     * All units are in milliseconds, so callers must pass the difference in milliseconds.
     */
    static final long SECOND = 1000;
    static final long MINUTE = SECOND * 60;
    static final long HOUR = MINUTE * 60;
    static final long DAY = HOUR * 24;
    /**
     * A year is a fixed 365 days, so leap days are ignored.
     */
    static final long YEAR = DAY * 365;

    @SuppressLint("StringFormatInvalid")
    public static String formatTimeAgo(Context context, long difference) {

        String resString = context.getString(R.string.just_now);

        // Anything under 60,000 ms, including a negative difference, gives just_now.
        if (difference < MINUTE) return resString;
        else if (difference >= YEAR) {
            // For example, 90 days is 7,776,000,000 ms, which is below YEAR and falls to the day
            // branch with d = 90, giving days_ago.
            long y = difference / YEAR;
            if (y > 0) {
                resString = y > 1 ? context.getString(R.string.years_ago) : context.getString(R.string.year_ago);
            }
            // Only strings with a placeholder are formatted, so a plain singular string such as
            // year_ago is returned unchanged.
            if (resString.contains("%"))
                resString = String.format(resString, y);
            return resString;
        } else if (difference >= DAY) {
            long d = difference / DAY;
            if (d > 0) {
                resString = d > 1 ? context.getString(R.string.days_ago) : context.getString(R.string.day_ago);
            }
            if (resString.contains("%"))
                resString = String.format(resString, d);
            return resString;
        } else if (difference >= HOUR) {
            // For example, 5,400,000 ms (90 minutes) gives h = 1, so hour_ago is used rather than
            // hours_ago.
            long h = difference / HOUR;
            if (h > 0) {
                resString = h > 1 ? context.getString(R.string.hours_ago) : context.getString(R.string.hour_ago);
            }
            if (resString.contains("%"))
                resString = String.format(resString, h);
            return resString;
        } else if (difference >= MINUTE) {
            long min = difference / MINUTE;
            if (min > 0) {
                // Exactly one whole minute (60–119 seconds) reuses just_now instead of a singular
                // minute string.
                resString = min > 1 ? context.getString(R.string.minutes_ago) : context.getString(R.string.just_now);
            }
            if (resString.contains("%"))
                resString = String.format(resString, min);
            return resString;
        }
        return resString;
    }
}
