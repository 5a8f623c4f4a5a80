/*
 * Holds one DER value as its tag byte and value bytes. The stream constructor parses a single
 * tag-length-value, and toByteArray re-encodes it through DerOutputStream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * One DER tag-length-value (X.690, definite lengths).
 */
public class DerValue
{
    public static final byte TAG_APPLICATION = (byte) 0x40;

    private final byte tag;
    final byte[] value;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        // The array is cloned so that later changes by the caller do not alter this value.
        this.value = value.clone();
    }

    /** Reads one whole tag-length-value from the stream. */
    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        int len = in.read();
        if (t < 0 || len < 0) {
            throw new IOException("DER value cut short");
        }
        // In the long form, the low seven bits give how many length bytes follow, from 1 to 4; a
        // count of 0, the indefinite form, is refused.
        if (len >= 0x80) {
            int count = len & 0x7F;
            if (count == 0 || count > 4) {
                throw new IOException("DER length of " + count + " bytes");
            }
            len = 0;
            while (count-- > 0) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("DER length cut short");
                }
                len = (len << 8) | b;
            }
            // Four length bytes with the top bit set shift into a negative int, which is refused
            // here.
            if (len < 0) {
                throw new IOException("DER length too large");
            }
        }
        tag = (byte) t;
        // readNBytes stops at the end of the stream, so a short array means the value was cut off.
        value = in.readNBytes(len);
        if (value.length != len) {
            throw new IOException("DER value cut short");
        }
    }

    public static byte createTag(byte tagClass, boolean constructed, byte val) {
        // For example, TAG_APPLICATION, constructed, 30 gives 0x40 | 0x20 | 0x1E = 0x7E.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | val);
    }

    public byte getTag() {
        return tag;
    }

    public DerInputStream getData() {
        return new DerInputStream(value);
    }

    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }
}
