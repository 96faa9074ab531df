/*
 * Records an "$update" analytics event when the app's own package has been updated since the last
 * trigger. Each trigger reads the package info and compares its version code with the code that
 * the previous trigger saved in private preferences. After that comparison, it hands
 * ApiTaskExecutor a task that saves the current code for next time. Failures, including a missing
 * package, are caught and logged.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Pair;

import java.util.HashMap;

public class AppUpdateReporter implements TriggerAction {
	
	private Context context;
	private volatile SharedPreferences prefs;
	
	public AppUpdateReporter(Context context) {
		this.context = context;
	}
	
	/**
	 * Double-checked locking on the volatile field opens the preferences once, on first use, from
	 * any thread.
	 */
	private SharedPreferences getPrefs() {
		if (prefs == null) {
			synchronized (this) {
				if (prefs == null) {
					prefs = context
							.getSharedPreferences("__wk_agent_sdk_33", Context.MODE_PRIVATE);
				}
			}
		}

		return prefs;
	}

	@Override
	public void onTrigger(Context context, AnalyticsEvent triggerType) {
		try {
			HashMap<String, String> acc = new HashMap<String, String>();
			PackageInfo pkg = (this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(),
					0));
			if (pkg == null) {
				return;
			}

			acc.put("pkg", pkg.packageName);
			acc.put("fiTs", String.valueOf(pkg.firstInstallTime));
			acc.put("luTs", String.valueOf(pkg.lastUpdateTime));
			acc.put("vn", pkg.versionName);
			acc.put("vc", String.valueOf(pkg.versionCode));
			
			long currentCode = pkg.versionCode;
			// -1 means no code was saved yet. Example: saved 12, current 13 and lastUpdateTime
			// after firstInstallTime records "$update"; saved 13 and current 13 records nothing.
			long lastKnownCode = getPrefs().getLong("ab", -1);
			acc.put("lvc", String.valueOf(lastKnownCode));
		    Pair<String, String> wkInfo = AgentHelper.getWkcidInfo(this.context);
		    acc.put("wkcid", wkInfo.first);
		    acc.put("wktag", wkInfo.second);
			
		    long timestamp = System.currentTimeMillis();
		    String sessionId = SessionManager.getInstance().getSessionId();
		    
		    
			// Cases that fit neither branch, such as a saved code of -1 on an updated package,
			// record nothing but still save the current code below.
			if (pkg.firstInstallTime == pkg.lastUpdateTime && lastKnownCode == -1) {
				// the first install
			} else if (pkg.firstInstallTime < pkg.lastUpdateTime
					&& lastKnownCode != -1 && lastKnownCode < currentCode) {
				EventRecorder.getInstance(this.context).recordEvent("$update",
						acc, sessionId, timestamp);
			}
			
			ApiTaskExecutor.execute(new SafeRunnable() {
				@Override
				public void execute() {
					getPrefs().edit().putLong("ab", pkg.versionCode).commit();
				}
			});
			
		} catch (Throwable e) {
			DebugLog.logException(e);
		}

	}

}
