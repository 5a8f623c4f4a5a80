/*
 * Tests Krb5TokenErrorUtil on KRB-ERROR tokens built here. The helpers encode a KRB-ERROR with
 * DerOutputStream, prefix a TOK_ID and GSS framing, and place the result one byte into the array
 * so that the offset and length arguments are exercised. Bad input is expected to surface as
 * I18NException, while KRBError itself reports a wrong outer tag as Asn1Exception 906.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class Krb5TokenErrorUtilTest
{
    private static byte[] field(int n, byte tag, byte[] value) {
        DerOutputStream inner = new DerOutputStream();
        inner.write(tag, value);
        // createTag(0x80, true, n) gives the context tag 0xA0 | n, which wraps the inner TLV as an
        // explicitly tagged field; field 6 becomes 0xA6.
        return new DerValue(DerValue.createTag((byte) 0x80, true, (byte) n), inner.toByteArray()).toByteArray();
    }

    /** A KRB-ERROR with pvno, msg-type, error-code 25, e-text and e-data, under the given outer tag. */
    private static byte[] krbError(byte outerTag) {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.writeBytes(field(0, (byte) 0x02, BigInteger.valueOf(5).toByteArray()));
        fields.writeBytes(field(1, (byte) 0x02, BigInteger.valueOf(30).toByteArray()));
        fields.writeBytes(field(6, (byte) 0x02, BigInteger.valueOf(25).toByteArray()));
        fields.writeBytes(field(11, (byte) 0x1B, "preauth required".getBytes(StandardCharsets.UTF_8)));
        fields.writeBytes(field(12, (byte) 0x04, new byte[] {1, 2}));
        DerOutputStream seq = new DerOutputStream();
        seq.write((byte) 0x30, fields.toByteArray());
        DerOutputStream message = new DerOutputStream();
        // 0x7E is the tag KRBError accepts; passing 0x30 builds a message that it refuses.
        message.write(outerTag, seq.toByteArray());
        return message.toByteArray();
    }

    /** Frames a TOK_ID and Kerberos message as a GSS token, after one leading byte. */
    private static byte[] framed(int tokId, byte[] message) throws Exception {
        byte[] mechToken = new byte[message.length + 2];
        // TOK_ID is two bytes. Only the first is set and the second stays 0, and the message
        // starts at index 2, where Krb5Token.getKrbError begins reading.
        mechToken[0] = (byte) tokId;
        System.arraycopy(message, 0, mechToken, 2, message.length);
        byte[] token = new TokenHeader(new Oid("1.2.840.113554.1.2.2"), mechToken).asn1Encode();
        // Index 0 is left as a spare byte ahead of the token.
        byte[] data = new byte[token.length + 1];
        System.arraycopy(token, 0, data, 1, token.length);
        return data;
    }

    @Test
    void errorTokenGivesItsCodeTextAndData() throws Exception {
        byte[] data = framed(3, krbError((byte) 0x7E));
        // Offset 1 and length data.length - 1 skip the spare byte.
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(data, 1, data.length - 1);
        assertTrue(util.isErrorToken());
        assertEquals(25, util.getErrorCode());
        assertEquals("preauth required", util.getErrorString());
        assertArrayEquals(new byte[] {1, 2}, util.getEData());
    }

    @Test
    void replyTokenIsNoError() throws Exception {
        // TOK_ID 2 marks a reply, so the two message bytes are never decoded as a KRB-ERROR.
        byte[] data = framed(2, new byte[] {0x6F, 0x00});
        assertFalse(new Krb5TokenErrorUtil(data, 1, data.length - 1).isErrorToken());
    }

    @Test
    void malformedTokensAreRefused() throws Exception {
        // Three bytes that are not a GSS token are refused.
        assertThrows(I18NException.class, () -> new Krb5TokenErrorUtil(new byte[] {1, 2, 3}, 0, 3));
        byte[] untagged = krbError((byte) 0x30);
        byte[] data = framed(3, untagged);
        assertThrows(I18NException.class, () -> new Krb5TokenErrorUtil(data, 1, data.length - 1));
        // 906 is the bad-identifier code that KRBError throws for a wrong outer tag.
        assertEquals(906, assertThrows(Asn1Exception.class, () -> new KRBError(untagged)).returnCode());
    }
}
