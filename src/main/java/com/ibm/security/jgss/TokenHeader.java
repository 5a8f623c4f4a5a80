package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader {
    private static final byte ZERO_BYTE = 0x0;

    // The ASN.1 tag value for GSS-API tokens
    private static final byte GSS_TOKEN_TAG = 0x60;

    private Oid mechanism = null;
    private byte[] mechToken = null;
    private int mechTokenLen = 0;
    private int encodedLength = 0;

    private Debug         debug = new Debug();

    // Parses the header fields of an InitialContextToken without reading its <token> field.
    public TokenHeader(byte[] header) throws GSSException {
        if (header == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decodedStrings[12]);
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(header);
        readToken(inStream, false);
    }

    // Parses the header fields of an InitialContextToken and, if requested, its <token> field as well.
    public TokenHeader(byte[] token, boolean readToken) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decodedStrings[15]);
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(token);
        readToken(inStream, readToken);
    }

    public TokenHeader(InputStream inStream) throws GSSException {
        readToken(inStream, false);
    }

    public TokenHeader(InputStream inStream, boolean readToken) throws GSSException {
        readToken(inStream, readToken);
    }

    private void readToken(InputStream inStream, boolean readToken) throws GSSException {
        parseHeader(inStream);
        if (readToken) {
            readMechToken(inStream);
        }
    }

    public TokenHeader(Oid mechanism, byte[] mechToken) throws GSSException {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    public void asn1Encode(OutputStream outStream) throws GSSException {
        if (outStream == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decodedStrings[4]);
        }

        byte[] token = asn1Encode();
        if (token != null) {
            try {
                encodedLength= token.length;
                outStream.write(token);
                outStream.flush();
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, decodedStrings[5], new String[] { e.toString() });
            }
        }
    }
    /**
     * Encodes this token&apos;s header together with the mech token.
     *
     * @return An ASN1 encoded byte array for this generic token.
     * @exception GSSException If the encoding cannot be completed
     */
    public byte[] asn1Encode() throws GSSException {
        if (mechanism == null) {
            throw new GSSException(GSSException.FAILURE, 0, decodedStrings[11]);
        }
        if (mechToken == null) {
            throw new GSSException(GSSException.FAILURE, 0, decodedStrings[8]);
        }
        try {
            // First encode the Mech OID
            byte[] mechOidDER = mechanism.getDER();
            debug.out(Debug.OPTS_CAT_MARSHAL, decodedStrings[6]);
            debug.out(Debug.OPTS_CAT_MARSHAL, mechOidDER);

            // Now encode the MechToken
            //
            // 1. Concat the MechOid and MechToken
            // 2. Add Tag and then length
            debug.out(Debug.OPTS_CAT_MARSHAL, decodedStrings[10]);
            debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);
            byte[] concat = new byte[mechToken.length + mechOidDER.length];
            System.arraycopy(mechOidDER, 0, concat, 0, mechOidDER.length);
            System.arraycopy(mechToken, 0, concat,
                             mechOidDER.length, mechToken.length);

            DerOutputStream derEncodedToken = new DerOutputStream();
            derEncodedToken.write(DerValue.createTag(DerValue.TAG_APPLICATION, true,
                                  ZERO_BYTE), concat);

            byte[] result = derEncodedToken.toByteArray();
            debug.out(Debug.OPTS_CAT_MARSHAL, decodedStrings[7]);
            debug.out(Debug.OPTS_CAT_MARSHAL, result);
            encodedLength= result.length;
            return result;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, decodedStrings[9], new String[] { e.toString() });
        }
        return null;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    /**
     * Returns this token's mech Token.
     *
     * @return The mech Token
     */
    public byte[] getMechToken() {
        return mechToken;
    }

    /**
     * Calculates the length of the complete encoding of a token with the given
     * mechanism and mech token length.
     *
     * @param headerOid The Oid (mechanism) to encode.
     * @param mechTokenLen The length of the mech token.
     * @return The size of this encoding.
     * @throws GSSException If headerOid is improperly encoded.
     */
    static int tokenLengthFor(Oid headerOid, int mechTokenLen) throws GSSException {
        int oidLen = headerOid.getDER().length;
        int dataLen = oidLen + mechTokenLen;
        int lengthSize = derLengthSize(dataLen);
        return 1 + lengthSize + dataLen;
    }

    private static int derLengthSize(int len) {
        if (len < 128) {
            return 1;
        } else if (len < 256) {
            return 2;
        } else if (len < 65536) {
            return 3;
        } else if (len < 16777216) {
            return 4;
        } else {
            return 5;
        }
    }

    private void parseHeader(InputStream inStream) throws GSSException {
        if (inStream == null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[16]);
        }

        try {
            int tag = inStream.read();
            if ((byte) tag != GSS_TOKEN_TAG) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[18], new String[] { Byte.toString((byte) tag) } );
            }

            int tokenLen = readLength(inStream);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, decodedStrings[17] + tokenLen);

            DerValue mechOid = new DerValue(inStream);
            byte[]   mechOidByteArray = mechOid.toByteArray();
            mechanism = new Oid(mechOidByteArray);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, decodedStrings[21] + mechanism);
            if (tokenLen < mechOidByteArray.length) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            mechTokenLen = tokenLen - mechOidByteArray.length;
            debug.out(Debug.OPTS_CAT_UNMARSHAL, decodedStrings[19] + mechTokenLen);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[20], new String[] { e.toString() });
        }
    }

    private void readMechToken(InputStream inStream) throws GSSException {
        // Now read the MechToken bytes
        int readCount = 0;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(mechTokenLen, 8192));
            byte[] chunk = new byte[8192];
            while (readCount < mechTokenLen) {
                int n = inStream.read(chunk, 0, Math.min(chunk.length, mechTokenLen - readCount));
                if (n < 0) {
                    break;
                }
                buffer.write(chunk, 0, n);
                readCount += n;
            }
            mechToken = buffer.toByteArray();
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[2], new String[] { e.toString() });
        }

        if (readCount != mechTokenLen) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[1], new Integer[] { mechTokenLen, readCount });
        }

        debug.out(Debug.OPTS_CAT_MARSHAL, decodedStrings[3]);
        debug.out(Debug.OPTS_CAT_MARSHAL, mechToken);
    }

    private int readLength(InputStream inStream) throws GSSException {
        int result = -1;
        try {
            result = decodeLength(inStream.read(), inStream);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[0], new String[] { e.toString() });
        }
        return result;
    }

    private int decodeLength(int digit, InputStream inStream) throws GSSException {
        int result = -1;

        if ((digit & 0x80) == 0) {
            // This is a short length.
            result = digit;
        } else {
            // This is a long length. The low seven bits specify how many bytes are used.
            digit &= 0x7F;

            if (digit == 0) {
                return -1;
            }

            // We'll use four bytes as a cap - it's a large enough value.
            if (digit < 0 || digit > 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[13], new Integer[] { digit });
            }

            try {
                result = 0;
                while (digit > 0) {
                    result <<= 8;
                    result += 255 & inStream.read();
                    --digit;
                }
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodedStrings[14], new String[] { e.toString() });
            }
        }

        return result;
    }

    public int getEncodedLength() {
        return encodedLength;
    }

    private static final String[] decodedStrings;

    static {
        // Each entry is stored XOR-masked with a repeating five-value key
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] strings = new String[22];

        for (int currentString = 0; currentString < encoded.length; currentString++) {
            char[] chars = encoded[currentString].toCharArray();
            int a = 0;
            while (a < chars.length) {
                chars[a] = (char)(chars[a] ^ (a % 5 == 0 ? 28 :
                                             (a % 5 == 1 ? 58 :
                                             (a % 5 == 2 ? 73 :
                                             (a % 5 == 3 ? 15 : 63)))));
                a++;
            }
            strings[currentString] = new String(chars).intern();
        }
        decodedStrings = strings;
    }

}
