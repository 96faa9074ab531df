package com.zennora.analytics;

/**
 * Rollover limits for RecordWriter; a file is closed when any enabled limit is reached. Blank
 * folder names are reset to the defaults by RecordFiles.getDirectoryPath.
 */
public class RecorderConfig {

    /**
     * The maximum number of records to keep in a single file. After this the file is closed
     * and renamed to a readonly file.
     * If <= 0, this value will be ignored.
     */
	public int maxRecords = 10;

    /**
     * The maximum age of one file, counted from the time in its name.
     * After this the file is closed and renamed to a readonly file.
     * If <= 0, this value will be ignored.
     */
	public long maxAgeMillis = 600000; // 10 minutes

    /**
     * The maximum writable file size.
     * If <= 0, this value will be ignored.
     */
	public long maxFileSize = 32768; //32K

    /**
     * The parent folder name.
     */
	public String folderName = "data";

    /**
     * The sub folder name in which the records are stored.
     */
	public String subFolderName = "text_recorder";
}
