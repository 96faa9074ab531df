/*
 * Wraps one record file for reading and deletion. readLines streams it one line at a time through
 * an iterator that opens the reader up front and closes it when the lines run out or a read fails.
 * Equality follows the file's absolute path, so LogFile objects can be compared and used as hash
 * keys.
 */
package com.zennora.analytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * 表示record存储文件。
 * 此类代表对存储文件的单独访问。 
 * 此处提供文件内容访问等基本操作，而暂不提供写操作。
 * 写由RecordWriter.java进行管理和实现。
 * 
 */
public class LogFile {

	private final File file;

	public LogFile(File file) {
		this.file = file;
	}

    /**
     * Returned when the file is absent or cannot be opened; next gives null instead of throwing.
     */
    private Iterator<String> emptyIterator() {
        return new Iterator<String>() {

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public String next() {
                return null;
            }
        };
    }

	public Iterator<String> readLines() {
		if (file != null && file.exists()) {
			final BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			} catch (Throwable e) {
				Logs.e(e);
				return emptyIterator();
			}
			return new Iterator<String>() {

				private String line;

				private void closeReader() {
					if (reader != null) {
						try {
							reader.close();
						} catch (Throwable t) {
						}
					}
				}

				@Override
				public boolean hasNext() {
					// hasNext does the reading: it loads the next line into line and next only
					// hands it back, so callers must call hasNext exactly once before each next,
					// because a second hasNext skips a line.
					try {
						line = reader.readLine();
						if (line != null) {
							return true;
						} else {
							closeReader();
							return false;
						}
					} catch (Throwable t) {
						line = null;
						Logs.e(t);
						closeReader();
						return false;
					}
				}

				@Override
				public String next() {
					return line;
				}
			};
		}

		return emptyIterator();
	}

	public boolean delete() {
		return file.delete();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof LogFile) {
			LogFile logFile = (LogFile) o;
			if (logFile.file == null && file == null) {
				return true;
			} else {
				return logFile.file.getAbsolutePath().equals(file.getAbsolutePath());
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		if (file == null) {
			return 0;
		}
		return file.getAbsolutePath().hashCode();
	}
}
