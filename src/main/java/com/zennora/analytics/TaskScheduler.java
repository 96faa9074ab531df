/*
 * Runs delayed tasks on one lazily created pool of three low-priority threads shared by the whole
 * process. reschedule replaces a caller's pending task with a new one, and the caller keeps the
 * returned future to pass in on its next call.
 */
package com.zennora.analytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules delayed tasks on a shared thread pool.
 */
public class TaskScheduler {
	// Low-priority thread pool for scheduled tasks
	private static ScheduledExecutorService scheduler;
	private static final AtomicInteger threadCounter = new AtomicInteger();
	private static TaskScheduler instance;

	private static synchronized ScheduledExecutorService getScheduler() {
		if (scheduler == null) {
			// Created on first use; getScheduler is synchronized, so two callers cannot create two
			// pools.
			scheduler = Executors.newScheduledThreadPool(3, new NamedThreadFactory(Thread.MIN_PRIORITY));
		}
		return scheduler;
	}

	public static synchronized TaskScheduler getInstance() {
		if (instance == null) {
			instance = new TaskScheduler();
		}
		return instance;
	}

	/**
	 * 如果传入的任务尚未完成，则先取消它（包括正在执行的任务），再延迟delayMs毫秒执行新任务
	 */
	public final ScheduledFuture reschedule(ScheduledFuture future, Runnable r, long delayMs) {
		if (future != null && !future.isDone()) {
			future.cancel(true);
		}
		return getScheduler().schedule(r, delayMs, TimeUnit.MILLISECONDS);
	}

	static class NamedThreadFactory implements ThreadFactory {
		private int priority;

		NamedThreadFactory(int priority) {
			this.priority = priority;
		}

		@Override
		public Thread newThread(Runnable r) {
			// The counter is static, so thread names run "st:0", "st:1" and onward across all
			// factories.
			int num = threadCounter.getAndIncrement();
			Thread t = new Thread(r, "st:" + num);
			t.setPriority(priority);
			return t;
		}
	}
}
