package com.zennora.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The package's logging facade. Each call is formatted once and handed to every added LogTree;
 * assert-priority calls (a, wtf, severe, log, logException, logThrowable) also reach
 * ErrorReporter, which reports them as "$error" events.
 */
public class Logs {

    private static final List<LogTree> trees = new ArrayList<LogTree>();

    public static synchronized void addLogger(LogTree tree) {
        trees.add(tree);
    }

    public static synchronized void clearLoggers() {
        trees.clear();
    }

    public static void d(String msg, Object... args) { prepare(Log.DEBUG, null, msg, args); }
    public static void d(Throwable t) { prepare(Log.DEBUG, t, null); }
    public static void d(Throwable t, String msg, Object... args) { prepare(Log.DEBUG, t, msg, args); }

    public static void debug(String msg, Object... args) { prepare(Log.DEBUG, null, msg, args); }

    public static void trace(String msg, Object... args) { prepare(Log.VERBOSE, null, msg, args); }
    public static void trace(Throwable t) { prepare(Log.VERBOSE, t, null); }
    public static void trace(Throwable t, String msg, Object... args) { prepare(Log.VERBOSE, t, msg, args); }

    public static void i(String msg, Object... args) { prepare(Log.INFO, null, msg, args); }

    public static void w(String msg, Object... args) { prepare(Log.WARN, null, msg, args); }

    public static void warn(String msg, Object... args) { prepare(Log.WARN, null, msg, args); }
    public static void warn(Throwable t, String msg, Object... args) { prepare(Log.WARN, t, msg, args); }

    public static void e(String msg, Object... args) { prepare(Log.ERROR, null, msg, args); }
    public static void e(Throwable t) { prepare(Log.ERROR, t, null); }

    public static void error(Throwable t) { prepare(Log.ERROR, t, null); }

    public static void caught(Throwable t, String msg, Object... args) { prepare(Log.ERROR, t, msg, args); }

    public static void severe(String msg, Object... args) { prepare(Log.ASSERT, null, msg, args); }
    public static void severe(Throwable t, String msg, Object... args) { prepare(Log.ASSERT, t, msg, args); }

    public static void a(Throwable t) { prepare(Log.ASSERT, t, null); }

    public static void wtf(Throwable t, String msg, Object... args) { prepare(Log.ASSERT, t, msg, args); }

    public static void log(Throwable t) { prepare(Log.ASSERT, t, null); }

    public static void logException(Throwable t) { prepare(Log.ASSERT, t, null); }

    public static void logThrowable(Throwable t) { prepare(Log.ASSERT, t, null); }

    /**
     * Formats only when arguments are given, and appends the stack trace of t. A call with only a
     * throwable logs its stack trace, so the message is never null.
     */
    private static void prepare(int priority, Throwable t, String msg, Object... args) {
        LogTree[] copy;
        synchronized (Logs.class) {
            if (trees.isEmpty()) {
                return;
            }
            copy = trees.toArray(new LogTree[trees.size()]);
        }
        String message = msg;
        if (message != null && args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (Throwable e) {
                // a bad format keeps the raw message
            }
        }
        if (t != null) {
            String stack = Log.getStackTraceString(t);
            message = message == null || message.length() == 0 ? stack : message + "\n" + stack;
        }
        if (message == null) {
            message = "null";
        }
        for (LogTree tree : copy) {
            tree.log(priority, tree.getTag(), message, t);
        }
    }

    public abstract static class LogTree {

        protected abstract void log(int priority, String tag, String message, Throwable t);

        String getTag() {
            return "WKData";
        }
    }

    /**
     * Writes every priority to logcat; the fast debug modes use it.
     */
    public static class DefaultLogger extends LogTree {

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            Log.println(priority, tag, message);
        }
    }
}
