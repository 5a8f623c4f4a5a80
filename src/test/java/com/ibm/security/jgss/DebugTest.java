/*
 * Tests the per-category switches of Debug by capturing System.out. Output for a category appears
 * only after that category is set, and OPTS_ALL and OPTS_OFF act on all categories together.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

class DebugTest
{
    private static String captureOut(Runnable r) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void traceLinesAppearOnlyForCategoriesThatAreOn() {
        // An empty BitSet starts with every category off.
        Debug debug = new Debug(new BitSet());
        assertFalse(debug.on());
        assertEquals("", captureOut(() -> debug.out(Debug.OPTS_CAT_MIC, "hidden")));

        debug.set(Debug.OPTS_CAT_MIC);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        assertTrue(captureOut(() -> debug.out(Debug.OPTS_CAT_MIC, "shown")).contains("shown"));
        // Byte arrays are printed as a hex dump whose first line starts with offset 0000.
        assertTrue(captureOut(() -> debug.out(Debug.OPTS_CAT_MIC, new byte[] {0x41, 0x42}))
            .contains("0000: 41 42"));
        // A null array still prints something rather than failing.
        assertFalse(captureOut(() -> debug.out(Debug.OPTS_CAT_MIC, (byte[]) null)).isEmpty());

        debug.unset(Debug.OPTS_CAT_MIC);
        assertFalse(debug.on());
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
    }

    @Test
    void allAndOffSwitchEveryCategory() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // OPTS_ALL switches categories but is not itself a category to trace under, so this prints
        // nothing.
        assertEquals("", captureOut(() -> debug.out(Debug.OPTS_ALL, "not a category")));
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_WRAP);
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
    }

    @Test
    void theUnsetPropertyTurnsOnTheApplicationCategory() {
        // With com.ibm.security.jgss.debug unset, the no-argument constructor turns on the
        // application category.
        assertTrue(new Debug().on(Debug.OPTS_CAT_APPLICATION));
    }
}
