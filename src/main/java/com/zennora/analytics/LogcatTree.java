/*
 * Writes only warning, error and assert log calls to logcat, splitting long messages at newlines
 * into pieces of at most 4000 characters.
 */
package com.zennora.analytics;

import android.util.Log;

import java.util.regex.Pattern;

public class LogcatTree extends Logs.LogTree {

    private static final int MAX_LOG_LENGTH = 4000;

    private static final Pattern ANONYMOUS_SUFFIX_PATTERN = Pattern.compile("(\\$\\d+)+$");

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {


        // VERBOSE, DEBUG and INFO are all at or below INFO, so they are dropped.
        if (priority <= Log.INFO) {
            return;
        }

        // Short messages are logged in one piece.
        if (message.length() < MAX_LOG_LENGTH) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message);
            } else {
                Log.println(priority, tag, message);
            }
            return;
        }

        // Split by line, then ensure each line can fit into Log's maximum length.
        int len = message.length();
        // Example: 9000 characters with no newline are written as 0-4000, 4000-8000 and 8000-9000.
        // After each line, the loop's i++ steps over the newline character itself.
        for (int i = 0; i < len; i++) {
            int newline = message.indexOf('\n', i);
            newline = newline != -1 ? newline : len;
            do {
                int end = Math.min(newline, i + MAX_LOG_LENGTH);
                String part = message.substring(i, end);
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, part);
                } else {
                    Log.println(priority, tag, part);
                }
                i = end;
            } while (i < newline);
        }
    }
}
