/*
 * Turns assert-level log calls into analytics events. Each one is condensed into an ErrorEvent
 * holding the tag, the message's first line and the top app frames of the throwable and its cause.
 * It is checked against events already accepted and held to ten reports per reporter, then
 * recorded as a "$error" event on a background task through EventRecorder. The log method is
 * synchronized, so the pending list and the duplicate check see one call at a time.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorReporter extends Logs.LogTree {

    private Context context;
    /**
     * Events accepted for reporting, kept only for the duplicate check.
     */
    private List<ErrorEvent> pendingEvents = new ArrayList<ErrorEvent>();
    /**
     * Counts reports for the lifetime of this reporter; once it reaches 10, every later error is
     * dropped.
     */
    private AtomicInteger reportCount = new AtomicInteger(0);

    public ErrorReporter(Context context) {
        this.context = context;
    }

    @Override
    protected synchronized void log(int priority, final String tag, String message, Throwable throwable) {
        // Only Log.ASSERT, the wtf level, is reported; every lower priority returns at once.
        if (priority != Log.ASSERT) {
            return;
        }

        final ErrorEvent event = new ErrorEvent(message, tag, throwable);
        if (isDuplicate(event)) {
            Logs.d("this error event has already reported, ignore it");
            return;
        }

        if (reportCount.get() >= 10) {
            Logs.d("report times run out, ignore this error");
            return;
        }
        reportCount.incrementAndGet();

        if (pendingEvents.size() > 10) {
            pendingEvents.remove(0);
        }
        pendingEvents.add(event);

        // Recording runs off the calling thread. The event's own timestamp is passed, so the
        // stored time is when the error was logged, not when the task ran.
        ApiTaskExecutor.execute(new SafeRunnable() {

            @Override
            public void execute() {
                EventRecorder.getInstance(context).recordEvent("$error", event.toParams(), null, event.timestamp);
            }
        });
    }

    private boolean isDuplicate(ErrorEvent newEvent) {
        for (ErrorEvent e : pendingEvents) {
            if (e.equals(newEvent)) {
                return true;
            }
        }
        return false;
    }

    class ErrorEvent {
        final String tag;
        String message; //only the first line
        String cause; // exception toString
        String stack; // first app stack element
        String causedBy; // caused by exception toString
        String causedByStack; // first app stack element of the cause
        final long timestamp;
        /**
         * Hash of the full message, while message keeps only the first line, so two messages that
         * share a first line but differ below it are not duplicates.
         */
        final int hash;

        public ErrorEvent(String message, String tag, Throwable throwable) {
            this.tag = tag;
            this.timestamp = System.currentTimeMillis();
            this.hash = message.hashCode();
            if (throwable != null) {
                cause = throwable.toString();
                StackTraceElement element = findAppElement(throwable.getStackTrace());
                if (element != null) {
                    stack = element.toString();
                }

                Throwable cHolder = throwable.getCause();
                if (cHolder != null) {
                    causedBy = cHolder.toString();
                    element = findAppElement(cHolder.getStackTrace());
                    if (element != null) {
                        causedByStack = element.toString();
                    }
                }
            }

            if (!TextUtils.isEmpty(message)) {
                // Only the first line is kept, so "disk full\nat step 3" is stored as "disk full".
                String lines[] = message.split("\n");
                if (lines.length > 0) {
                    this.message = lines[0];
                }
            }
        }

        /**
         * Empty or null fields are left out rather than sent as blank values.
         */
        Map<String, String> toParams() {
            Map<String, String> p = new HashMap<String, String>();
            if (!TextUtils.isEmpty(tag)) {
                p.put("tag", tag);
            }
            if (!TextUtils.isEmpty(message)) {
                p.put("msg", message);
            }
            if (!TextUtils.isEmpty(cause)) {
                p.put("cause", cause);
            }
            if (!TextUtils.isEmpty(stack)) {
                p.put("stack", stack);
            }
            if (!TextUtils.isEmpty(causedBy)) {
                p.put("caused_by", causedBy);
            }
            if (!TextUtils.isEmpty(causedByStack)) {
                p.put("caused_by_stack", causedByStack);
            }
            return p;
        }

        /**
         * Picks the first frame from a class under com.zennora and falls back to the top frame, so
         * reports point at app code where possible.
         */
        private StackTraceElement findAppElement(StackTraceElement elements[]) {
            if (elements == null || elements.length <= 0) {
                return null;
            }
            StackTraceElement l = elements[0];
            for (StackTraceElement e: elements) {
                if (e.getClassName().startsWith("com.zennora")) {
                    l = e;
                    break;
                }
            }
            return l;
        }

        /**
         * Two events are equal when the tag, the full-message hash and the first line match;
         * timestamp, cause and stack frames are ignored, so the same message from a different
         * exception still counts as a duplicate.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ErrorEvent))
                return false;
            ErrorEvent other = (ErrorEvent) obj;
            if (tag == null) {
                if (other.tag != null)
                    return false;
            } else if (!tag.equals(other.tag))
                return false;
            if (hash != other.hash)
                return false;
            if (message == null) {
                if (other.message != null)
                    return false;
            } else if (!message.equals(other.message))
                return false;
            return true;
        }
    }
}
