/*
 * Reads DER values in order from an in-memory buffer. Each getter reads the next tag-length-value,
 * checks its tag against the expected universal type and converts the value bytes. A read moves
 * the position forward even when the tag check then fails, so after an IOException the position
 * lies past the refused value.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER values (X.690, definite lengths) one after another.
 */
public class DerInputStream
{
    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    /** Reads a SEQUENCE and returns its elements. */
    public DerValue[] getSequence(int startLen) throws IOException {
        // The whole SEQUENCE is read first, then its contents are split into values until no bytes
        // remain, so an empty SEQUENCE gives an empty array.
        DerInputStream items = next(0x30).getData();
        // startLen only sizes the list; the result may hold more or fewer elements.
        List<DerValue> list = new ArrayList<>(startLen);
        while (items.in.available() > 0) {
            list.add(new DerValue(items.in));
        }
        return list.toArray(new DerValue[0]);
    }

    public BigInteger getEnumerated() throws IOException {
        return new BigInteger(next(0x0A).value);
    }

    public BigInteger getInteger() throws IOException {
        return new BigInteger(next(0x02).value);
    }

    public ObjectIdentifier getOID() throws IOException {
        // The OID value is re-encoded with its tag and length because the ObjectIdentifier
        // constructor takes a full DER encoding.
        return new ObjectIdentifier(next(0x06).toByteArray());
    }

    public byte[] getOctetString() throws IOException {
        return next(0x04).value;
    }

    public String getGeneralString() throws IOException {
        // GeneralString bytes are decoded as UTF-8.
        return new String(next(0x1B).value, StandardCharsets.UTF_8);
    }

    private DerValue next(int tag) throws IOException {
        DerValue v = new DerValue(in);
        // The expected tag is cast to byte so that an int such as 0x30 compares correctly with the
        // signed stored tag.
        if (v.getTag() != (byte) tag) {
            throw new IOException("DER tag " + v.getTag() + " where " + tag + " was expected");
        }
        return v;
    }
}
