package de.dfki.sds.sparkdelight.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * The full stack trace, as printStackTrace writes it, including its causes.
     */
    public static String createStackTraceString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter, true));
        return stringWriter.toString();
    }
}
