package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.KRBError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * A Kerberos mechanism token: inside its GSS framing, a two-byte TOK_ID
 * (RFC 4121 section 4.1) followed by the Kerberos message.
 */
class Krb5Token
{
    private final byte[] token;

    /**
     * Takes the GSS framing off the bytes.
     * @param tokenType the kind of token the caller expects (2 is a reply)
     */
    Krb5Token(int tokenType, byte[] data, int offset, int length) throws GSSException {
        token = new TokenHeader(new ByteArrayInputStream(data, offset, length), true).getMechToken();
    }

    /** The inner token; its framing was taken off when this was built. */
    Krb5Token getInnerToken() {
        return this;
    }

    /** First byte of the TOK_ID: 1 AP-REQ, 2 AP-REP, 3 KRB-ERROR. */
    int getTokenId() {
        return token[0];
    }

    /** The KRB-ERROR message after the TOK_ID. */
    KRBError getKrbError() throws IOException, Asn1Exception {
        return new KRBError(Arrays.copyOfRange(token, 2, token.length));
    }
}
