package com.ibm.security.jgss;

public class GSSUtil
{
    /** True unless the property com.ibm.security.spnego.msinterop is set to false. */
    public static boolean useMSInterop() {
        return !"false".equalsIgnoreCase(System.getProperty("com.ibm.security.spnego.msinterop"));
    }
}
