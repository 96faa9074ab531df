/*
 * Records each LifecycleListener callback as a deferred Action in a FIFO queue, keeping the call's
 * arguments, and later replays the actions into whichever listener is passed to flushTo. Replay
 * keeps arrival order, and each action is removed as it is replayed, so an event reaches one flush
 * at most. enqueue and flushTo lock the same instance, so callbacks from other threads that arrive
 * during a flush wait until the drain finishes and are left for the next flush.
 */
package com.zennora.analytics;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferedDispatcher implements LifecycleListener {
    /**
     * Unbounded queue; it grows until flushTo drains it.
     */
    private final Queue<Action> pending = new LinkedBlockingQueue<Action>();

    @Override
    public void onVisibilityChanged(final long openTs, final boolean isBoot) {
        enqueue(new Action() {
            @Override
            public void apply(LifecycleListener listener) {
                listener.onVisibilityChanged(openTs, isBoot);
            }
        });
    }

    @Override
    public void onSessionDuration(final long openTs, final long closeTs, final long duration) {
        enqueue(new Action() {
            @Override
            public void apply(LifecycleListener listener) {
                listener.onSessionDuration(openTs, closeTs, duration);
            }
        });
    }

    @Override
    public void onActiveDuration(final long openTs, final long closeTs, final long duration) {
        enqueue(new Action() {
            @Override
            public void apply(LifecycleListener listener) {
                listener.onActiveDuration(openTs, closeTs, duration);
            }
        });
    }

    @Override
    public void onPageEvent(final String logTag, final int code, final long ts) {
        enqueue(new Action() {
            @Override
            public void apply(LifecycleListener listener) {
                listener.onPageEvent(logTag, code, ts);
            }
        });
    }

    @Override
    public void onPageDetail(final String logTag, final int code, final long startTs, final long endTs,
                             final long duration) {
        enqueue(new Action() {
            @Override
            public void apply(LifecycleListener listener) {
                listener.onPageDetail(logTag, code, startTs, endTs, duration);
            }
        });
    }

    @Override
    public void onEvent(final String logTag, final int code) {
        enqueue(new Action() {
            @Override
            public void apply(LifecycleListener listener) {
                listener.onEvent(logTag, code);
            }
        });
    }

    /**
     * Polls until the queue is empty, so one call delivers every pending event (for example a page
     * event, then its page detail) in arrival order; if the listener throws, the drain stops and
     * the remaining actions stay queued.
     */
    synchronized public void flushTo(LifecycleListener listener) {
        if (!pending.isEmpty()) {
            Action action = null;
            while ((action = pending.poll()) != null) {
                action.apply(listener);
            }
        }
    }

    private synchronized void enqueue(Action action) {
        pending.offer(action);
    }

    interface Action {
        public void apply(LifecycleListener listener);
    }
}
