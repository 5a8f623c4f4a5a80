package com.ibm.tools.rmic.iiop;

/**
 * Provide build level and version information about the rmi over iiop
 * compiler and required RMI runtime (com.ibm.rmi.*) classes.
 */
public class Version
{
    /**
     * The names of the projects to which this build level applies.
     */
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";

    /**
     * The build target for the components listed in this file.
     */
    public static final String BUILD = getBuildId();
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    //
    // variables that represent info about the runtime that is loadable
    // by the tools at run time
    //

    /**
     * The build level from the required RMI runtime com.ibm.rmi.*
     * classes.  Or <code>null</code> if they cannot be loaded.
     */
    private static String runtimeBuildLevel;

    /**
     * The major version of the loadable runtime.
     */
    private static short runtimeVersionMajor = 0;

    // And the corresponding information inline with these tools
    // in an attempt to detect mismatches.

    /**
     * The major version of these tools.
     */
    private static short inlineVersionMajor = 0x1800;

    /**
     * Returns the build id of these tools.
     */
    private static String getBuildId()
    {
        return "orb80-20190708.00";
    }

    /**
     * Get a string that describes the project and its build id.
     */
    public static String asString()
    {
        return FULL;
    }

    /**
     * Get the build id for this set of jars.
     */
    public static String getBuildLevel()
    {
        return BUILD;
    }

    /**
     * Get the build level for the runtime that is loadable by the tools
     * at this moment.  May be <code>null </code> if the runtime is not present.
     */
    public static String getRuntimeBuildLevel()
    {
        return runtimeBuildLevel;
    }

    /**
     * Determine whether runtime is loadable or not so that
     * the tools can fail with more understandable errors.
     */
    public static boolean runtimeIsLoadable()
    {
        return runtimeBuildLevel != null;
    }

    /**
     * Determine whether the major versions of the runtime and
     * the tools match.
     */
    public static boolean runtimeAndToolsAreCompatible()
    {
        return runtimeVersionMajor == inlineVersionMajor;
    }

    /**
     * Get the major version level of the tools.
     * There is no compatibility across major version levels.
     */
    public static short getVersionMajor()
    {
        return inlineVersionMajor;
    }

    /**
     * Get the major version level of the runtime.
     * There is no compatibility across major version levels.
     *
     * Will return 0 if the runtime cannot be loaded.
     */
    public static short getRuntimeVersionMajor()
    {
        return runtimeVersionMajor;
    }

    /**
     * Entry point for printing the build level to stdout.
     */
    public static void main(String[] args)
    {
        System.out.println(FULL);
    }

    static
    {
        try
        {
            java.lang.Class.forName("com.ibm.rmi.util.Version");
            try
            {
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            }
            catch (NoSuchMethodError nsme)
            {
                runtimeBuildLevel = "unknown";
            }

            try
            {
                runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
            }
            catch (NoSuchMethodError nsme)
            {
                // Leave the runtime major version at 0.
            }

        }
        catch (ClassNotFoundException e)
        {
            runtimeBuildLevel = null;
        }
    }
} // Version
