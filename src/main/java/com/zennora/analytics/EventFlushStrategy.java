/*
 * Flushes the file cache on the calling thread, then on TaskExecutor's single thread reads every
 * record file line by line and sends each file's lines with EventSender. A file is deleted only
 * after its send succeeds, so failed files stay for the next trigger. Its Countable and Delayable
 * answers give the number of record files and the retry interval after the last flush.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventFlushStrategy implements Countable, Delayable, TriggerAction{

	private CacheManager store;
	private Context appContext;
	/**
	 * -1 until the first trigger.
	 */
	private long lastFlushTime = -1;
	
	public EventFlushStrategy(Context appContext) {
	    this.appContext = appContext;
	    store = CacheManager.getInstance();
	}
	
	
	@Override
	public void onTrigger(Context context, AnalyticsEvent triggerType) {
		store.getFileCache(appContext).flush();
		lastFlushTime = System.currentTimeMillis();

		TaskExecutor.execute(new SafeRunnable() {
			@Override
			public void execute() {
				List<LogFile> files = store.getFileCache(appContext).listRecordFiles();
				for (LogFile file : files) {
					List<String> texts = new ArrayList<>();
					Iterator<String> it = file.readLines();
					// Each file's lines are collected fully before sending, so one file is one
					// send.
					while (it.hasNext()) {
						texts.add(it.next());
					}

					// 上传成功后删除文件
					if (EventSender.sendTexts(texts, appContext)) {
						file.delete();
					}
				}
			}
		});
	}


	@Override
	public int getMaxCount() {
		return store.getFileCache(appContext).listRecordFiles().size();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public long getStartTime() {
		return lastFlushTime;
	}
	@Override
	public long getDelayMillis() {
		return SdkConfig.getRetryIntervalMs();
	}
}
