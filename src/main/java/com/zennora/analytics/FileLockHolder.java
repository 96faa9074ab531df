package com.zennora.analytics;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * An exclusive lock on "<path>.lock", so processes of the app do not read and write the file at
 * the same time. Failing to lock is logged and the caller goes on unlocked.
 */
class FileLockHolder {
    private final String path;
    private RandomAccessFile file;
    private FileLock lock;

    FileLockHolder(String path) {
        this.path = path;
    }

    void lock() {
        try {
            file = new RandomAccessFile(path + ".lock", "rw");
            FileChannel channel = file.getChannel();
            lock = channel.lock();
        } catch (Throwable e) {
            Logs.e(e);
        }
    }

    void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (file != null) {
                file.close();
            }
        } catch (Throwable e) {
            Logs.e(e);
        } finally {
            lock = null;
            file = null;
        }
    }
}
