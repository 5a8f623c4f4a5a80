/*
 * Tests the level switches of Krb5Debug, which are shared state read through static on() methods.
 * It captures System.out while discarding System.err. Each test ends by switching everything off
 * so that the next one starts from the same state.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Krb5DebugTest
{
    /**
     * The prefix given here appears in the printed trace lines.
     */
    private final Krb5Debug debug = new Krb5Debug("[test]");

    private static String captureOut(Runnable r) {
        PrintStream savedOut = System.out;
        PrintStream savedErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            r.run();
        } finally {
            System.setOut(savedOut);
            System.setErr(savedErr);
        }
        return out.toString();
    }

    @AfterEach
    void switchOff() {
        // Levels are static, so without this reset one test's settings would carry into the next.
        debug.set(Krb5Debug.OFF);
    }

    @Test
    void nothingIsTracedWithTheUnsetProperty() {
        // With com.ibm.security.krb5.Krb5Debug unset, every level starts off.
        assertFalse(Krb5Debug.on());
        assertEquals("", captureOut(() -> debug.out(Krb5Debug.KDC, "hidden")));
    }

    @Test
    void traceLinesAppearOnlyForLevelsThatAreOn() {
        debug.set(Krb5Debug.KDC);
        // An arbitrary level number is accepted and does not turn on AS.
        debug.set(99);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        assertFalse(Krb5Debug.on(Krb5Debug.AS));
        assertTrue(captureOut(() -> debug.out(Krb5Debug.KDC, "shown")).contains("[test]"));
        assertEquals("", captureOut(() -> debug.out(Krb5Debug.AS, "hidden")));
        // Byte arrays are printed as a hex dump starting at offset 0000, and a null array still
        // prints something.
        assertTrue(captureOut(() -> debug.out(Krb5Debug.KDC, new byte[] {0x41})).contains("0000: 41"));
        assertFalse(captureOut(() -> debug.out(Krb5Debug.KDC, (byte[]) null)).isEmpty());

        debug.unset(Krb5Debug.KDC);
        assertFalse(Krb5Debug.on());
        // ALL turns on every level, UTIL included, and unsetting ALL turns them all off again.
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.UTIL));
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
    }

    @Test
    void exceptionsAreTracedAtTheExceptionLevelEvenWhenOff() {
        Exception e = new IllegalStateException("boom");
        // The EXCEPTION level prints the exception even though no level was set, while KDC prints
        // nothing.
        assertTrue(captureOut(() -> debug.out(Krb5Debug.EXCEPTION, e)).contains("boom"));
        assertEquals("", captureOut(() -> debug.out(Krb5Debug.KDC, e)));
        assertFalse(captureOut(() -> debug.exception(Krb5Debug.EXCEPTION, e)).isEmpty());
        assertEquals("", captureOut(() -> debug.exception(Krb5Debug.KDC, e)));
    }
}
