/*
 * Writes log calls at INFO and above to logcat under their tag, sends assert-level ones through
 * Log.wtf, and splits messages of 4000 characters or more into smaller pieces.
 */
package com.zennora.analytics;

import android.util.Log;

public class LogcatLogger extends Logs.LogTree {

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        if (priority <= Log.DEBUG) {
            return;
        }

        if (message.length() < 4000) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message);
            } else {
                Log.println(priority, tag, message);
            }
            return;
        }

        // split long messages at newlines into chunks of at most 4000 chars
        final int chunkSize = 4000;
        int length = message.length();
        // Each line up to the next newline is printed in pieces of at most 4000 characters. After
        // the do-while, the loop's ++i steps past the newline, so a 9000-character line goes out
        // as 4000, 4000 and 1000.
        for (int i = 0; i < length; ++i) {
            int newline = message.indexOf('\n', i);
            int end = newline != -1 ? newline : length;
            do {
                int newEnd = Math.min(end, i + chunkSize);
                String part = message.substring(i, newEnd);
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, part);
                } else {
                    Log.println(priority, tag, part);
                }
                i = newEnd;
            } while (i < end);
        }
    }

    @Override
    final String getTag() {
        return "WkAnalytics";
    }
}
