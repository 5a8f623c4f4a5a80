// Stand-in for the RMI-IIOP runtime's version class, which can't be had here.
// It holds only the two members that com.ibm.tools.rmic.iiop.Version calls,
// for the runtime of the same build as the tools.
package com.ibm.rmi.util;

public class Version
{
    public static String getBuildLevel()
    {
        return "orb80-20190708.00";
    }

    public static short getVersionMajor()
    {
        return 0x1800;
    }
}
