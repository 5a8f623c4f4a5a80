/*
 * Tests the GSS framing of TokenHeader in both directions. It covers encoding a mechanism OID and
 * mech token under tag 0x60, parsing them back with or without the mech token, long-form lengths,
 * and the major codes used for bad input.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class TokenHeaderTest
{
    /**
     * Tag 0x60 and length 0x0D = 13, which covers the OID TLV (tag 06, length 9, nine OID bytes)
     * and the two mech token bytes 'h' and 'i'.
     */
    private static final byte[] FRAMED = {
        0x60, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02, 'h', 'i'
    };

    private static Oid krb5() throws GSSException {
        return new Oid("1.2.840.113554.1.2.2");
    }

    @Test
    void encodingFramesTheMechTokenUnderItsOid() throws Exception {
        TokenHeader header = new TokenHeader(krb5(), new byte[] {'h', 'i'});
        assertArrayEquals(FRAMED, header.asn1Encode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header.asn1Encode(out);
        assertArrayEquals(FRAMED, out.toByteArray());
        // The encoded length counts the whole token, header included: 15 bytes here.
        assertEquals(FRAMED.length, header.getEncodedLength());
    }

    @Test
    void parsingReadsTheMechanismAndMechToken() throws Exception {
        TokenHeader full = new TokenHeader(FRAMED, true);
        assertEquals(krb5(), full.getMechanism());
        assertArrayEquals(new byte[] {'h', 'i'}, full.getMechToken());
        // The one-argument constructor reads only the header, so the mech token length is known
        // but the token itself is not read.
        TokenHeader headerOnly = new TokenHeader(FRAMED);
        assertEquals(2, headerOnly.getMechTokenLen());
        assertNull(headerOnly.getMechToken());
        assertArrayEquals(new byte[] {'h', 'i'},
            new TokenHeader(new ByteArrayInputStream(FRAMED), true).getMechToken());
    }

    @Test
    void longMechTokensUseALongLength() throws Exception {
        byte[] mechToken = new byte[300];
        Arrays.fill(mechToken, (byte) 7);
        byte[] token = new TokenHeader(krb5(), mechToken).asn1Encode();
        // The inner length is 11 + 300 = 311, above 255, so two length bytes follow 0x82; the
        // whole token is 1 + 3 + 311 = 315 bytes.
        assertEquals((byte) 0x82, token[1]);
        assertEquals(TokenHeader.tokenLengthFor(krb5(), 300), token.length);
        assertArrayEquals(mechToken, new TokenHeader(token, true).getMechToken());
    }

    @Test
    void defectiveTokensAreRefused() {
        // Null input is reported as FAILURE, while malformed bytes are reported as
        // DEFECTIVE_TOKEN.
        assertMajor(GSSException.FAILURE, () -> new TokenHeader((byte[]) null, true));
        assertMajor(GSSException.FAILURE, () -> new TokenHeader((byte[]) null));
        byte[] wrongTag = FRAMED.clone();
        wrongTag[0] = 0x61;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new TokenHeader(wrongTag, true));
        // 0x85 announces five length bytes, and the test expects this to be refused.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new TokenHeader(new byte[] {0x60, (byte) 0x85, 0, 0, 0, 0, 1}));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new TokenHeader(Arrays.copyOf(FRAMED, FRAMED.length - 1), true));
        // Length 1 leaves no room for the OID that must follow.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new TokenHeader(new byte[] {0x60, 0x01}, true));
    }

    @Test
    void encodingNeedsMechanismAndToken() {
        assertMajor(GSSException.FAILURE, () -> new TokenHeader(null, new byte[1]).asn1Encode());
        // A missing mechanism or token is reported only when encoding, not at construction.
        assertMajor(GSSException.FAILURE, () -> new TokenHeader(krb5(), null).asn1Encode());
    }

    private interface GssCall {
        void run() throws GSSException;
    }

    private static void assertMajor(int major, GssCall call) {
        // Checks both that a GSSException is thrown and what its major code is.
        assertEquals(major, assertThrows(GSSException.class, call::run).getMajor());
    }
}
