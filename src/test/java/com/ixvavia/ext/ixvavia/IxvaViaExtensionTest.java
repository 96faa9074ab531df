/*
 * Robolectric tests of the AIR extension. startContext makes a fully set up Activity the runtime
 * activity, initializes IxvaViaExtension and creates a context. The tests then look up functions
 * by name in that context's function map, call them and check the Android log or the window's UI
 * flags. The first test calls nothing itself, so its log line must already have been written while
 * the test environment started.
 */
package com.ixvavia.ext.ixvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IxvaViaExtensionTest {

    private FREContext startContext() {
        // setup() creates, starts and resumes the activity, so its window and decor view exist
        // when ImmersiveMode changes them.
        FREContext.setRuntimeActivity(Robolectric.buildActivity(Activity.class).setup().get());
        FREExtension extension = new IxvaViaExtension();
        extension.initialize();
        return extension.createContext("");
    }

    @Test
    public void appStartsFromManifestWithItsChannel() {
        assertTrue(ShadowLog.getLogsForTag("com.ixvavia.ext.wifi").stream()
                .anyMatch(l -> l.msg.equals("init wifi sdk, channel = air_demo")));
    }

    @Test
    public void traceWritesTheGamesText() throws Exception {
        FREContext context = startContext();
        context.getFunctions().get("Trace").call(context, new FREObject[]{FREObject.newObject("hello from the game")});
        assertTrue(ShadowLog.getLogsForTag("com.ixvavia.ext.ixvavia").stream()
                .anyMatch(l -> l.msg.equals("hello from the game")));
    }

    @Test
    public void immersiveModeHidesTheBarsOfTheRuntimeActivity() {
        FREContext context = startContext();
        context.getFunctions().get("ImmersiveMode").call(context, new FREObject[0]);
        int flags = context.getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int wanted = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with wanted checks only the three bits. Other flags the function may also set,
        // such as a layout flag, still let the test pass.
        assertEquals(wanted, flags & wanted);
    }
}
