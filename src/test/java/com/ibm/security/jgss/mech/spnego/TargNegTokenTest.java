/*
 * Tests TargNegToken encode and parse round trips, the com.ibm.security.spnego.msinterop switch
 * read by GSSUtil.useMSInterop, and the rejection of malformed replies. The property is cleared
 * after use so that its default, interop on, holds for the other tests.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TargNegTokenTest
{
    private static final String MSINTEROP = "com.ibm.security.spnego.msinterop";

    @Test
    void encodedReplyParsesBack() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        // 300 bytes force a long-form length for the response token.
        byte[] response = new byte[300];
        Arrays.fill(response, (byte) 0x5A);
        byte[] mic = {9, 8, 7};
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, krb5, response, mic).encode();
        // Interop is switched off before parsing so that field [3] is read as the mechListMIC.
        System.setProperty(MSINTEROP, "false");
        try {
            TargNegToken parsed = new TargNegToken(new DerInputStream(encoded));
            assertEquals(TargNegToken.ACCEPT_INCOMPLETE, parsed.getNegResult());
            assertEquals(krb5, parsed.getSupportedMech());
            assertArrayEquals(response, parsed.getResponseToken());
            assertArrayEquals(mic, parsed.getMechListMIC());
            // toString includes a hex dump of the response token.
            assertTrue(parsed.toString().contains("0000: 5A 5A"));
        } finally {
            System.clearProperty(MSINTEROP);
        }
    }

    @Test
    void msInteropRepeatsTheResponseTokenInTheMicFieldAndSkipsItOnParsing() throws Exception {
        byte[] response = {1, 2, 3};
        // With the property unset, interop is on, and no MIC is given.
        byte[] encoded = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null, response, null).encode();
        DerValue[] fields = new DerInputStream(encoded).getSequence(2);
        // The three fields are negResult, responseToken and the extra [3]; supportedMech is null
        // and so is absent.
        assertEquals(3, fields.length);
        // 0xA3 is context field 3, the MIC slot, which here holds a copy of the response token as
        // an OCTET STRING.
        assertEquals((byte) 0xA3, fields[2].getTag());
        assertArrayEquals(response, fields[2].getData().getOctetString());

        TargNegToken parsed = new TargNegToken(new DerInputStream(encoded));
        assertArrayEquals(response, parsed.getResponseToken());
        // Under interop the copy in [3] is skipped on parsing, so no MIC is reported.
        assertNull(parsed.getMechListMIC());
    }

    @Test
    void malformedRepliesAreRefused() throws Exception {
        // [4] is no field of a reply
        byte[] unknownField = {0x30, 0x05, (byte) 0xA4, 0x03, 0x0A, 0x01, 0x00};
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(unknownField)));
        // negResult holds an OCTET STRING instead of an ENUMERATED
        byte[] wrongType = {0x30, 0x05, (byte) 0xA0, 0x03, 0x04, 0x01, 0x00};
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(wrongType)));
        // The encoded reply is cut to six bytes, so its sequence claims more content than remains.
        byte[] cutShort = Arrays.copyOf(new TargNegToken(0, null, new byte[] {1}, null).encode(), 6);
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(cutShort)));
    }
}
