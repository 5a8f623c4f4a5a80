/*
 * Carries a Kerberos return code alongside the message; returnCode() hands back the value given to
 * the constructor unchanged.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos failure with its return code.
 */
public class KrbException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(String message, int code) {
        super(message);
        returnCode = code;
    }

    public int returnCode() {
        return returnCode;
    }
}
