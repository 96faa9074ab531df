/*
 * Checks that GetVersionCode.main prints 1.0.0. It captures System.out in a buffer and restores
 * the original stream in finally, so a failing main cannot leave output redirected.
 */
package com.daldevo.wifi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

    @Test
    public void printsTheVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("1.0.0", buffer.toString().trim());
    }
}
