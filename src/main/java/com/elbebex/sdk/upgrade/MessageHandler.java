/*
 * A Handler tagged with the message codes it accepts. UpgradeManager.dispatch routes each message
 * to the first registered handler whose list holds its what value.
 */
package com.elbebex.sdk.upgrade;

import android.os.Handler;

import java.util.ArrayList;

public class MessageHandler extends Handler {
    private ArrayList messageCodes = new ArrayList();

    public MessageHandler(int[] codes) {
        for (Integer add : codes) {
            this.messageCodes.add(add);
        }
    }

    public final ArrayList getMessageCodes() {
        ArrayList arrayList;
        synchronized (UpgradeManager.getInstance()) {
            arrayList = this.messageCodes;
        }
        return arrayList;
    }
}
