/*
 * Decodes a KRB-ERROR from DER bytes in the constructor and fills the public fields from whichever
 * of context fields 6, 11 and 12 are present. Fields that are not found keep their defaults: 0,
 * null and null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A KRB-ERROR message (RFC 4120 section 5.9.1): [APPLICATION 30] SEQUENCE of
 * context-tagged fields, of which the error code, text and data are read.
 */
public class KRBError
{
    // ASN.1 bad identifier
    private static final int ASN1_BAD_ID = 906;

    public int errorCode;
    public String eText = null;
    public byte[] eData = null;

    public KRBError(byte[] data) throws IOException, Asn1Exception {
        DerValue der = new DerValue(new ByteArrayInputStream(data));
        // createTag(0x40, true, 30) is 0x40 | 0x20 | 0x1E = 0x7E; any other outer tag is refused
        // with code 906.
        if (der.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30)) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        for (DerValue field : der.getData().getSequence(13)) {
            // The low five bits of a context tag are its field number, so 0xA6 & 0x1F gives 6, the
            // error code. Other fields, such as pvno and msg-type, are skipped.
            switch (field.getTag() & 0x1F) {
                case 6:
                    errorCode = field.getData().getInteger().intValue();
                    break;
                case 11:
                    eText = field.getData().getGeneralString();
                    break;
                case 12:
                    eData = field.getData().getOctetString();
                    break;
                default:
                    break;
            }
        }
    }
}
