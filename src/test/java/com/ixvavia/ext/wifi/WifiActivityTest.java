/*
 * Tests how WifiActivity turns a result Intent into status events for the game. Each intent starts
 * the create step of a fresh WifiActivity while the static g_context holds a stub FREContext. The
 * status-event listener records every dispatch as a "code level" string in arrival order.
 */
package com.ixvavia.ext.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Stub context with no functions; it only serves as the target that dispatched status events
     * name.
     */
    private final FREContext game = new FREContext() {
        @Override
        public Map<String, FREFunction> getFunctions() {
            return null;
        }

        @Override
        public void dispose() {
        }
    };

    @Before
    public void setUp() {
        FREContext.setStatusEventListener((context, code, level) -> events.add(code + " " + level));
    }

    private void receive(Intent intent) {
        // This must be set again before every create, because the activity clears it, as the
        // assertNull on the next lines requires.
        WifiActivity.g_context = game;
        Robolectric.buildActivity(WifiActivity.class, intent).create();
        assertNull(WifiActivity.g_context);
    }

    private static Intent login(int code, String data) {
        return new Intent().putExtra("what", "login").putExtra("retcode", code).putExtra("data", data);
    }

    @Test
    public void onlyDataLongerThanTenCharactersIsASuccess() {
        receive(login(200, "0123456789"));
        receive(login(200, "0123456789a"));
        receive(login(1001, null));
        assertEquals(List.of("login_fail 200", "login_succ 0123456789a", "login_fail 1001"), events);
    }

    @Test
    public void intentsThatCarryNoLoginResultDispatchNothing() {
        receive(new Intent());
        receive(new Intent().putExtra("retcode", 200).putExtra("data", "0123456789abc"));
        receive(new Intent().putExtra("what", 7));
        receive(new Intent().putExtra("what", "pay").putExtra("data", "0123456789abc"));
        assertEquals(List.of(), events);
    }
}
