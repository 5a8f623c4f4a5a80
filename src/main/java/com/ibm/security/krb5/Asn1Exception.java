package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;
    private static final String str;
    
    public Asn1Exception(final int n) {
        super(Asn1Exception.str, n);
    }
    
    static {
        // Encoded literal, decoded by XOR with a repeating five-character key
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            charArray[i] = (char)(charArray[i] ^ "\\\u0018)^\r".charAt(i % 5));
        }
        str = new String(charArray).intern();
    }
}
