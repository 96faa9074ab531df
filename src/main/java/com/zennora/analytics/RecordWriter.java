/*
 * Appends records to one writable cache file in the record directory and closes it into a
 * read-only record file once it holds enough records, grows old enough or grows large enough. On
 * construction it picks up a cache file left in the directory and resumes its line count;
 * otherwise the first append creates a file named by the current time. currentFile and
 * currentWriter are set and cleared together, and the writing methods are synchronized on this
 * writer.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 * 负责Record的写操作： 创建文件，写入，切分文件等。
 */
public class RecordWriter {

    private RecorderConfig config;

    /**
     * -1 until a file is opened; compared with config.maxRecords to decide when to close.
     */
    private long recordCount = -1;// 缓存文件当前处理过的记录总数

    volatile File currentFile;// 当前正在使用的缓存文件
    private FileWriter currentWriter;// 文件写对象，用来打开文件，写内容等。伴随着currentFile,用于写入文件
    private final File directory;

    public RecordWriter(Context context, RecorderConfig config) {
        this.config = config;
        directory = new File(RecordFiles.getDirectoryPath(context, config));
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Logs.e("create folder[%s] error", directory.getAbsolutePath());
            }
        } else {
            currentFile = findWritableFile();
            if (currentFile != null) {
                // Because the count is resumed, a reused file still closes after maxRecords lines
                // in total, not after maxRecords new ones.
                recordCount = RecordFiles.countLines(currentFile);
                try {
                    currentWriter = new FileWriter(currentFile, true);
                } catch (IOException e) {
                    Logs.wtf(e, "create FileWriter[%s] error", currentFile);
                    // the next append tries a new file
                    currentFile = null;
                }
            }
        }
    }

    private static final FileFilter cacheFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return RecordFiles.isCacheFile(file);
        }
    };

    private File findWritableFile() {
        File files[] = directory.listFiles(cacheFilter);
        if (files == null || files.length == 0) {
            return null;
        } else if (files.length == 1) {
            return files[0];
        } else {
            Logs.w("many writable files[%s] exist", Arrays.toString(files));
            // With several cache files, the one modified most recently stays writable and each of
            // the others is renamed to a closed file.
            File last = files[0];
            for (File f : files) {
                if (f.lastModified() > last.lastModified()) {
                    last = f;
                }
            }
            for (File f : files) {
                if (!f.equals(last)) {
                    RecordFiles.renameToReadOnly(f);
                }
            }
            return last;
        }
    }

    /**
     * 生成新的缓存文件对象（文件在第一次写入时才创建）
     *
     * @return 以当前时间命名的缓存文件
     */
    private File createNewFile() {
        long timestamp = System.currentTimeMillis();
        String filename = "" + timestamp + "-cache.tr";

        return new File(directory, filename);
    }

    /**
     * 把record添加到缓存文件中,在此进行新record的切分操作
     * 
     * @return 写入失败返回false，写入成功返回true
     */
    public synchronized boolean append(String rawText) {
        if (TextUtils.isEmpty(rawText)) {
            return false;
        }
        // The record is trimmed first, so text made only of whitespace is rejected like empty
        // text.
        String str = RecordFiles.escapeNewlines(rawText.trim());
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        // 确保该缓存文件存在
        if (currentFile == null) {
            currentFile = createNewFile();
            recordCount = 0;
            // If opening fails, currentFile is reset so a later append starts over with a fresh
            // file; this call's write then ends in the catch below and returns false.
            try {
                currentWriter = new FileWriter(currentFile, true);
            } catch (IOException e) {
                Logs.wtf(e, "create FileWriter[%s] error", currentFile);
                // the next append tries a new file
                currentFile = null;
            }
        }
        // 追加到文件，如果文件到达某一阈值要调用flushAndClose进行关闭该文件（文件由缓存文件类型变为只读文件）
        try {
            Logs.d("txt: %s", str);
            currentWriter.append(str); // 写入record
            currentWriter.append("\n"); // 写回车符
            recordCount++;

            // Any enabled limit closes the file. With the defaults that happens on the tenth
            // record, on an append at least 600000 ms after the time in the file name, or when the
            // file reaches 32768 bytes.
            if ((recordCount >= config.maxRecords && config.maxRecords > 0)
                    || (System.currentTimeMillis() >= getCurrentTimestamp() + config.maxAgeMillis
                            && config.maxAgeMillis > 0)
                    || currentFile.length() >= config.maxFileSize && config.maxFileSize > 0) {
                // 关闭该缓存文件
                flushAndClose();
            }
            return true;
        } catch (Throwable t) {
            Logs.wtf(t, "append record fail");
            return false;
        }

    }

    /**
     * 关闭当前文件，并把它重命名为只读文件。
     * 
     * @return true 刷新并关闭成功
     */
    public synchronized boolean flushAndClose() {
        if (currentFile == null) {
            return false;
        }
        try {
            // Returning true only requires the flush and close to succeed; the outcome of the
            // rename is not checked.
            currentWriter.flush();
            currentWriter.close();
            currentWriter = null;
            // currentFile以只读状态保存
            RecordFiles.renameToReadOnly(currentFile);
            return true;
        } catch (Throwable t) {
            Logs.wtf(t, "flush error");
            return false;
        } finally {
            // Cleared even when flushing or renaming fails, so the next append always starts a new
            // cache file.
            currentWriter = null;
            currentFile = null;
        }
    }

    /**
     * 返回当前record缓存文件的生成时间，其中当前时间为文件名中携带的生成时间
     */
    public synchronized long getCurrentTimestamp() {
        if (currentFile == null) {
            return -1;
        }
        return RecordFiles.parseTimestamp(currentFile.getName());
    }
}
