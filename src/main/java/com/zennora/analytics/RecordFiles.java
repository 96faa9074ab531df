/*
 * Static helpers for the record directory: where it lives, how file names encode a file's state,
 * and the step that closes a file. A writable cache file is named "<timestamp>-cache.tr". Closing
 * counts its lines and renames it to "<timestamp>-<lineCount>.tr", which the pattern checks then
 * treat as closed. Records are kept one per line, so newlines inside a record are escaped before
 * writing.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 管理records文件中的基本操作，例如目录路径、文件名解析、行数统计、重命名为只读文件等。
 */
public class RecordFiles {
    /**
     * Each pattern is anchored at both ends, so find() in matchesPattern must match the whole
     * name. The timestamp part allows zero to fifteen digits, so a name like "-cache.tr" matches,
     * but its empty timestamp makes parseTimestamp return -1.
     */
    private static final Pattern cacheFilePattern = Pattern.compile("^\\d{0,15}-cache\\.tr$");
    private static final Pattern closedFilePattern = Pattern.compile("^\\d{0,15}-\\d*\\.tr$");
    private static final Pattern timestampPattern = Pattern.compile("^(\\d{0,15})-.*\\.tr$");
    private static final Pattern lineCountPattern = Pattern.compile("^\\d{0,15}-(\\d*)\\.tr$");

    /**
     * The character used by the file buffer to separate records.
     * Note that this is a single character, not '\\n', the two-character
     * string escape sequence backslash, n.
     */
    private static final Character RECORD_SEPARATOR = '\n';

    /**
     * String used for escaping occurrences of RECORD_SEPARATOR in the input.
     * Note that this is the two character escape sequence, backslash, n.
     */
    private static final String ESCAPE_SEQUENCE = "\\n";


    /**
     * Escape newlines in a record string.
     */
    public static String escapeNewlines(String source ) {
        if ( TextUtils.isEmpty( source ) ) {
            return source;
        }

        // Each newline character becomes the two characters backslash and n, so one record stays
        // on one line; quoteReplacement keeps the backslash from being read as a replacement
        // escape.
        String result = source.replaceAll( RECORD_SEPARATOR.toString(), Matcher.quoteReplacement( ESCAPE_SEQUENCE ) );
        return result;
    }

    /**
     * 得到存储目录地址
     */
    public static String getDirectoryPath(Context context, RecorderConfig config) {
        // Empty names are filled with the defaults in the passed config itself, so the caller's
        // config object is changed.
        if (TextUtils.isEmpty(config.folderName)) {
            config.folderName = "data";
        }
        if (TextUtils.isEmpty(config.subFolderName)) {
            config.subFolderName = "text_recorder";
        }
        return context.getFilesDir() + File.separator + config.folderName + File.separator + config.subFolderName;
    }

    /**
     * 把文件转成只读文件
     */
    public static boolean renameToReadOnly(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        if (!isCacheFile(file)) {
            return false;
        }

        // For "123-cache.tr" holding 3 lines the file becomes "123-3.tr". A missing file, a
        // non-cache name, an unparsable timestamp or a failed line count each return false without
        // renaming.
        long timestamp = parseTimestamp(file.getName());
        if (timestamp == -1) {
            return false;
        }

        long lineCount = countLines(file);
        if (lineCount == -1) {
            return false;
        }

        try {
            File renamedFile = new File(file.getParent(), "" + timestamp + "-" + lineCount + ".tr");
            return file.renameTo(renamedFile);
        } catch (Throwable t) {
            Logs.d(t, "rename to readonly failure");
            return false;
        }
    }

    /**
     * 是不是只读文件
     */
    public static boolean isClosedFile(File file) {
        return matchesPattern(file, closedFilePattern);
    }

    public static boolean isCacheFile(File file) {
        return matchesPattern(file, cacheFilePattern);
    }

    private static boolean matchesPattern(File file, Pattern pattern) {
        if (file == null) return false;
        String name = file.getName();
        if (TextUtils.isEmpty(name)) return false;

        Matcher matcher = pattern.matcher(name);
        return matcher.find();
    }

    public static long countLines(File file) {
        if (file == null) {
            return -1;
        }
        try {
            int lines = 0;
            boolean empty = true;
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                byte[] c = new byte[1024];
                int readLen;
                while ((readLen = is.read(c)) != -1) {
                    empty = false;
                    for (int i = 0; i < readLen; ++i) {
                        if (c[i] == '\n') {
                            ++lines;
                        }
                    }
                }
            } finally {
                is.close();
            }
            // "a\nb\n" gives 2 and "a\nb" gives 1, since a last line without a trailing newline is
            // not counted; a non-empty file with no newline counts as 1, and an empty file counts
            // as 0.
            return (lines == 0 && !empty) ? 1 : lines;
        } catch (Throwable t) {
            Logs.d(t, "get text file line count error");
            return -1;
        }
    }

    public static long parseTimestamp(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return -1;
        }
        Matcher matcher = timestampPattern.matcher(fileName);
        if (!matcher.find()) {
            return -1;
        }
        try {
            return Long.valueOf(matcher.group(1));
        } catch (Exception e) {
            return -1;
        }
    }
}
