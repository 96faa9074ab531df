/*
 * Checks that WifiReport passes an "event" command with an empty value on to the analytics SDK,
 * which refuses it and writes "onEvent funId is null" under the WKData log tag. WifiInit is called
 * first on the same context.
 */
package com.ixvavia.ext.wifi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WifiExtensionTest {

    @Test
    public void reportOfAnEmptyEventIsRefusedByTheSdk() throws Exception {
        FREContext.setRuntimeActivity(Robolectric.buildActivity(Activity.class).setup().get());
        FREExtension extension = new WifiExtension();
        extension.initialize();
        FREContext context = extension.createContext("");

        context.getFunctions().get("WifiInit").call(context, new FREObject[0]);
        context.getFunctions().get("WifiReport").call(context,
                new FREObject[]{FREObject.newObject("event"), FREObject.newObject("")});

        assertTrue(ShadowLog.getLogsForTag("WKData").stream()
                .anyMatch(l -> l.msg.equals("onEvent funId is null")));
    }
}
