package de.dfki.sds.windsor.util;

/**
 * Tells the running operating system apart by the os.name system property.
 */
public class OS {

    private static final String NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isMacintosh() {
        return NAME.startsWith("mac") || NAME.startsWith("darwin");
    }

    public static boolean isWindows() {
        return NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return NAME.startsWith("linux");
    }

}
