/*
 * Saves each core event to a SessionStore and at once tries a real-time upload of a copy marked
 * "rt". When triggered, it loads every saved event and uploads them as one batch. Uploads run on a
 * single background thread, and an atomic flag allows only one upload in flight: a dispatch
 * arriving meanwhile is dropped, while the stored events remain for the next trigger. After a
 * successful upload each event in the batch is passed to removeEvent. Its Countable and Delayable
 * answers report one pending batch while the store holds events, timed 60 seconds from the last
 * upload attempt.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/* For core events */
public class EventDispatcher implements Countable, Delayable, TriggerAction{
	
	private Context context;
	private SessionStore store;
	private ExecutorService executor;
	private AtomicBoolean uploading = new AtomicBoolean(false);
	/**
	 * Process-wide instance; the first caller's context is the one kept.
	 */
	private static volatile EventDispatcher instance;

    public static EventDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher(context);
                }
            }
        }

        return instance;
    }

    private EventDispatcher(Context context) {
    	this.context = context;
    	store = new SessionStore(context);
    	// Core size 0 and maximum 1 with an unbounded queue give at most one worker thread, which
    	// ends after 60 idle seconds; queued tasks run in order.
    	executor = new ThreadPoolExecutor(0, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void add(EventData data) {
        store.saveEvent(data);
        sendRealtime(data);
    }
    
    private void dispatch(final List<EventData> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        
        // The flag is cleared in the task's finally block, or at once if execute throws, so a
        // failed submission cannot block later uploads.
        if (!uploading.compareAndSet(false, true)) { // 避免同时进行两次上传
            return;
        }
        
        try {
            executor.execute(new SafeRunnable() {
                @Override
                public void execute() {
                    try {
                    boolean ok = EventUploader.uploadEvents(events, context);
                    // Set after every attempt, successful or not, so the 60 second delay counts
                    // from the last attempt.
                    lastUploadTime = System.currentTimeMillis();
                    if (ok) {
                        for (EventData event : events) {
                            // Session events from a successful batch become the current session
                            // before they are removed from the store.
                            if (event.isSessionEvent()) {
                                CurrentSessionHolder.current.set(event);
                            }
                            store.removeEvent(event);
                        }
                    }
                        
                    } finally {
                    uploading.set(false);
                    }
                }
            });
        } catch (Throwable e) {
            uploading.set(false);
        }
        
    }
    
    private void sendRealtime(EventData data) {
        if (data == null) {
            return;
        }
        
        // The "rt" extra goes on the copy, and the event saved above is the one passed to save.
        EventData realtimeEvent = data.copy();
        realtimeEvent.putExtra("rt", "1");
        List<EventData> events = new ArrayList<EventData>();
        events.add(realtimeEvent);
        dispatch(events);
    }
    
    @Override
    public synchronized int getMaxCount() {
        // 1 while the store has saved events, 0 otherwise; paired with getCount's fixed 1.
        return store.hasSavedEvents() ? 1 : 0;
    }
    @Override
    public synchronized int getCount() {
        return 1;
    }
    @Override
    public synchronized void onTrigger(Context context, AnalyticsEvent triggerType) {
        if (!store.hasSavedEvents()) {
            return;
        }
        
        List<EventData> events = store.loadEvents();
        dispatch(events);
    }
    
    /**
     * Written on the executor thread and read by getStartTime, hence volatile.
     */
    private volatile long lastUploadTime = 0;
    
    @Override
    public synchronized long getStartTime() {
        return lastUploadTime;
    }
    @Override
    public synchronized long getDelayMillis() {
        return 60000L;
    }

}
