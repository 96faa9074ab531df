/*
 * Reacts to connectivity-change, heartbeat and sync broadcasts by checking whether the package's
 * ":push" process is listed as running. If it is not, it calls Push.keepAlive with the value 8.
 * The action only chooses the log line: the process check runs for every broadcast delivered,
 * including actions that match none of the three.
 */
package com.elbebex.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elbebex.push.Push;
import com.elbebex.push.util.PushLog;
import com.elbebex.push.util.PushUtils;

public class MainKeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            PushLog.log("receive action network changed");
        } else if ("com.elbebex.push.action.HEARTBEAT".equals(action)) {
            PushLog.log("receive action heartbeat timer");
        } else if ("com.elbebex.push.action.SYNC".equals(action)) {
            PushLog.log("receive action sync timer");
        }
        boolean running = PushUtils.isPushProcessRunning(context);
        if (!running) {
            PushLog.log("push process is not running");
            Push.keepAlive(context, 8);
        }
    }
}
