/*
 * Returns a RemoteAgentInterface binder from onBind, and each of its five methods wraps its
 * arguments in a SafeRunnable that calls the shared tracker from WkAnalyticsAgent.getTracker.
 * Timestamps arrive from the calling process, so queue delay does not shift them.
 */
package com.zennora.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

/**
 * Lets other processes bind and send page and event calls to the tracker in this process. Each
 * call is queued on ApiTaskExecutor, so the binder thread returns at once.
 */
public class WkMultiProcessAgentService extends Service {

	/**
	 * Created once per service instance, so every client bound to it gets this same stub.
	 */
	private final IBinder agentBinder = new RemoteAgentInterface.Stub() {

		@Override
		public void onPageStart(final String page, final int hashCode, final long timestamp) {

			ApiTaskExecutor.execute(new SafeRunnable() {
				@Override
				public void execute() {
					// Passes hashCode on to the tracker, while onPageView calls trackPage without
					// one.
					WkAnalyticsAgent.getTracker().onPageStart(page, hashCode, timestamp);
				}
			});
		}

		@Override
		public void onPageEnd(final String page, final int hashCode, final long timestamp) {
			ApiTaskExecutor.execute(new SafeRunnable() {
				@Override
				public void execute() {
					WkAnalyticsAgent.getTracker().onPageEnd(page, hashCode, timestamp);
				}
			});
		}

		@Override
		public void onPageView(final String page, final long timestamp) {

			ApiTaskExecutor.execute(new SafeRunnable() {
				@Override
				public void execute() {
					WkAnalyticsAgent.getTracker().trackPage(page, timestamp);
				}
			});
		}

		@Override
		public void onPageViewEnd(final String page, final long timestamp) {

			ApiTaskExecutor.execute(new SafeRunnable() {
				@Override
				public void execute() {
					WkAnalyticsAgent.getTracker().trackPageEnd(page, timestamp);
				}
			});
		}

		@Override
		public void recordEvent(final boolean toUpload, final String eventKey, final Map acc, final long timestamp, final long value) {
			ApiTaskExecutor.execute(new SafeRunnable() {
				@Override
				public void execute() {
					// The caller picks toUpload here, whereas the local agent sets it true only
					// for onEvent, and acc arrives as a raw Map.
					WkAnalyticsAgent.getTracker().onEvent(toUpload, eventKey, acc, timestamp, value);
				}
			});
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return agentBinder;
	}
}
