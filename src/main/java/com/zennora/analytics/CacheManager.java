/*
 * Persists analytics events in a SQLite-backed table, with a file-based record store as a
 * fallback. saveEvent stamps the event with a device fingerprint on the caller's thread, then
 * hands the write to one background thread. getEvents, getEventCount and deleteEvents run on the
 * caller's thread against the same lazily opened database. A shared failure counter sends writes
 * to the file store once three inserts have failed. It is reset only after a successful insert,
 * which is never attempted again once the counter reaches three.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();
    /**
     * Static and volatile so the double-checked creation in runAsync can replace an executor that
     * has been shut down.
     */
    private static volatile ExecutorService executor;
    private volatile SqlDatabase eventDb;
    /**
     * Counts failed database inserts since the last successful one; file-store writes never change
     * it.
     */
    private AtomicInteger failCount = new AtomicInteger(0);
    private volatile RecordStore fileCache;

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    private CacheManager() {
        new EventData();
    }

    /**
     * One single-thread executor runs queued tasks one at a time, in submission order. A Throwable
     * from creating the executor or submitting the command is logged, and that command never runs.
     */
    private static void runAsync(SafeRunnable command) {
        try {
            if (executor == null || executor.isShutdown()) {
                synchronized (CacheManager.class) {
                    if (executor == null || executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }

            executor.execute(command);
        } catch (Throwable e) {
            Logs.a(e);
        }

    }

    /**
     * Double-checked lazy creation. Only the first caller's context and these fixed settings take
     * effect; later calls return the same store.
     */
    public RecordStore getFileCache(Context context) {
        if (fileCache == null) {
            synchronized (this) {
                if (fileCache == null) {
                    RecorderConfig config = new RecorderConfig();
                    long limit = 32768L;
                    config.maxFileSize = limit;
                    limit = 60000L;
                    config.maxAgeMillis = limit;
                    int maxRecords = 20;
                    config.maxRecords = maxRecords;
                    String folder = "tr007";
                    config.folderName = folder;
                    String sub = "wk.data";
                    config.subFolderName = sub;
                    fileCache = new RecordStore(context, config);
                }
            }
        }

        return fileCache;
    }



    /**
     * Locks on the class rather than the instance, unlike getFileCache. The result of ensureTable
     * is only logged, so the database is returned even if that step reports false.
     */
    private SqlDatabase getEventDb(Context context) {
        if (eventDb == null) {
            synchronized (CacheManager.class) {
                if (eventDb == null) {
                    eventDb = new SqlDatabase(context, "wkagent_ce.db");
                    boolean updated = eventDb.ensureTable(EventData.class);

                    Logs.d("customEventUpdateResult[%s]", updated);
                }
            }
        }

        return eventDb;
    }

    public void saveEvent(final Context context, final EventData event) {
        // Runs before the task is queued, so the extra is already in ext when the background
        // thread serialises or inserts the event. putExtra ignores events built with the no-arg
        // constructor.
        String fingerprint = DeviceFingerprint.getBasicFingerprint(context).toHexString();
        event.putExtra("rb", fingerprint);

        runAsync(new SafeRunnable() {
            @Override
            public void execute() {
                boolean useTestRecorder = false;
                // Three or more failed inserts switch this write to the file store without trying
                // the database.
                if (failCount.get() >= 3) {
                    useTestRecorder = true;
                }

                Logs.d("save custom event[%s], useTestRecorder = %s", event, useTestRecorder);

                int result;
                if (SdkConfig.dbFailureMock || useTestRecorder) {
                    getFileCache(context).write(event.toJson().toString());
                } else {
                    result = 0;

                    try {
                        // A result of -1 gets exactly one retry. An exception from either attempt
                        // is caught below and also counts as -1.
                        result = getEventDb(context).insert(event);
                        if (result == -1) {
                            result = getEventDb(context).insert(event);
                        }

                        if (result > 0 && failCount.get() > 0) {
                            failCount.set(0);
                        }
                    } catch (Throwable e) {
                        Logs.a(e);
                        result = -1;
                    }

                    // A failure increments the counter before the fallback write. For example, the
                    // third consecutive failure leaves it at 3, so the next call skips the
                    // database.
                    if (result == -1) {
                        failCount.incrementAndGet();
                        getFileCache(context).write(event.toJson().toString());
                    }
                }

            }
        });
    }

    /**
     * Reads through queryEntities with the arguments "1" and the seq column "_d", and a maxSize of
     * 20.
     */
    public List<EventData> getEvents(Context context) {
        int maxSize = 20;
        return getEventDb(context).queryEntities(EventData.class, "1", "_d", maxSize);
    }

    public int getEventCount(Context context) {
        return getEventDb(context).countEntity(EventData.class);
    }

    /**
     * Null or empty lists do nothing. For events with seq 5 and 6 the clause becomes _d in
     * ('5','6'), and duplicate seqs just repeat in the list.
     */
    public void deleteEvents(Context context, List<EventData> eventList) {
        if (eventList != null) {
            if (eventList.size() != 0) {
                StringBuilder cluse = new StringBuilder();
                cluse.append("_d");
                cluse.append(" in (");
                String separator = "";

                for (EventData event : eventList) {
                    cluse.append(separator);
                    separator = ",";
                    cluse.append("'");
                    cluse.append("" + event.seq);
                    cluse.append("'");
                }

                cluse.append(")");

                // Table "_a" matches the @Table name on EventData. The delete is retried once, and
                // the error is logged only when both attempts return -1.
                if (getEventDb(context).delete("_a", cluse.toString(), null) == -1
                        && getEventDb(context).delete("_a", cluse.toString(), null) == -1) {
                    Logs.e("delete events error!");
                }

            }
        }
    }
}
