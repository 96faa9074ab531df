/*
 * Front for one record directory: writes and flushes go to a RecordWriter built from the same
 * config, and listRecordFiles returns the closed record files there, oldest first. The methods
 * that touch the writer or the listing are synchronized on the store.
 */
package com.zennora.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordStore {

	private File directory;
	private RecordWriter writer;
    private Comparator timestampComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareTimestamps((File) o1, (File) o2);
        }

        // Compares by the timestamp in the file name, not by file times; a name whose timestamp
        // cannot be parsed gets -1 and sorts first.
        int compareTimestamps(File f1, File f2) {
            long m1 = RecordFiles.parseTimestamp(f1.getName());
            long m2 = RecordFiles.parseTimestamp(f2.getName());
            return m1 < m2 ? -1 : (m1 == m2 ? 0 : 1);
        }
    };

	private static final FileFilter recordFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return RecordFiles.isClosedFile(file);
		}
	};

	public RecordStore(Context context, RecorderConfig config) {
		directory = new File(RecordFiles.getDirectoryPath(context, config));
		writer = new RecordWriter(context, config);
	}

	public synchronized boolean write(String rawText) {
		return writer.append(rawText);
	}

	public synchronized void flush() {
		writer.flushAndClose();
	}

	public synchronized List<LogFile> listRecordFiles() {
		// The filter leaves out cache files that are still being written.
		File files[] = directory.listFiles(recordFilter);
		if (files == null || files.length == 0) {
			return Collections.emptyList();
		}
        if (files != null && files.length > 1) {
            Arrays.sort(files, timestampComparator);
        }
		List<LogFile> list = new ArrayList<LogFile>();
		for (File f: files) {
			list.add(new LogFile(f));
		}
		return list;
	}

	public File getDirectory() {
		return directory;
	}
}
