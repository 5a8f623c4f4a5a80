package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
    
        static final int tokenType = 2;

        private Krb5Token token = null;

        private KRBError krbError = null;

        public int errorCode = -1;
        public String eText = null;
        public byte[] eData = null;

    private boolean errorToken = false;

        private static final String errorKey = unmask("");

    // The message key is kept XOR-masked in the class file and unmasked on class load
    private static String unmask(String masked)
    {
        final int[] mask = {88, 123, 52, 82, 112};
        char[] a = masked.toCharArray();
        for (int i = 0; i < a.length; i++) {
            a[i] ^= mask[i % 5];
        }
        return new String(a).intern();
    }

    /**
     * Constructor
     * @param data
     * @param offset
     * @param length
     * @throws Exception
     */
    public Krb5TokenErrorUtil (byte[] data,int offset,int length) throws Exception
        {
            try{
                //Parse the token into a KERBEROS Token
                token = new Krb5Token (tokenType, data,offset,length);

                // Obtain the inner token
                Krb5Token innerToken = token.getInnerToken();
                int errTag = innerToken.getTokenId();

                // Tag 3 marks a KRB_ERROR token
                if (errTag == 3)
                {
            krbError = innerToken.getKrbError();
            errorToken = true;
            errorCode = krbError.errorCode;
            eText = krbError.eText;
            eData = krbError.eData;
                }
                else
                {
            errorToken = false;
                }
        }
        catch (Exception e)
        {
            I18NException.throwException(errorKey, new String[] {e.toString()});
        }
    }

    /**
     * Returns true if the incoming Token is an Error token
     * @return boolean
     */
    public final boolean isErrorToken ()
    {
        return errorToken;
    }

    /**
     * Return the error code in the KRB_ERROR token
     */
    public final int getErrorCode ()
    {
        return errorCode;
    }

    /**
     * Return the error string in the KRB_ERROR token
     * @return String
     */
     public final String getErrorString ()
    {
        return eText;
    }

    /**
     * Return the error data in the KRB_ERROR token
     * @return byte[]
     */
    public final byte[] getEData ()
    {
        return eData;
    }
}
