/*
 * Checks that Version.main prints the tools build banner, and that the runtime checks then report
 * a loadable, compatible runtime of that same build level.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest
{
    @Test
    void mainPrintsTheBuildAndFindsAMatchingRuntime() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is redirected into a buffer so the banner can be compared.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            // The finally block restores System.out even if main throws, so later output is
            // unaffected.
            System.setOut(saved);
        }
        assertEquals("IBM Compiler for RMI over IIOP build orb80-20190708.00", out.toString().trim());
        assertTrue(Version.runtimeIsLoadable());
        assertTrue(Version.runtimeAndToolsAreCompatible());
        assertEquals("orb80-20190708.00", Version.getRuntimeBuildLevel());
    }
}
