/*
 * Collects DER encodings in memory. Each put method writes one complete tag-length-value, and
 * toByteArray() returns everything written so far.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes DER values (X.690, definite lengths).
 */
public class DerOutputStream extends ByteArrayOutputStream
{
    public DerOutputStream() {
    }

    /** Writes one tag-length-value. */
    public void write(byte tag, byte[] value) {
        write(tag);
        int len = value.length;
        // Lengths below 128 take one byte. Larger ones use the long form: 0x80 plus the number of
        // length bytes, then the length big-endian. For 300, count is (32 - 23 + 7) / 8 = 2, which
        // gives 0x82 0x01 0x2C.
        if (len < 0x80) {
            write(len);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            write(0x80 | count);
            for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
                write(len >>> shift);
            }
        }
        write(value, 0, len);
    }

    public void putEnumerated(BigInteger i) {
        write((byte) 0x0A, i.toByteArray());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        // getDER already holds the tag and length, so it is written as is.
        byte[] der = oid.getDER();
        write(der, 0, der.length);
    }

    public void putOctetString(byte[] octets) {
        write((byte) 0x04, octets);
    }

    public void putSequence(DerValue[] seq) {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (DerValue v : seq) {
            // The elements are joined first because the SEQUENCE length must be known before its
            // contents are written.
            items.writeBytes(v.toByteArray());
        }
        write((byte) 0x30, items.toByteArray());
    }
}
