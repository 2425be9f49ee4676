/*
 * Turns a throwable into text of three lengths. getExceptionOrCause first unwraps an
 * InvocationTargetException, then walks down its causes only while the next cause's class name is
 * in the follow list. The two short forms describe that unwrapped result, while toFull prints the
 * whole trace.
 */
package de.dfki.commons.error;

import de.dfki.commons.array.Easy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ErrorUtil {

	// Exception classes that should be skipped (=followed) to fetch the root cause.
	private static final List<String> FOLLOW_CAUSE_CLASSES = Easy.list(
			"org.jabsorb.client.ErrorResponse",
			"org.jabsorb.client.ClientError"
	);

	public static Throwable getExceptionOrCause(Throwable e) {
		if (e == null) return null;
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException)e).getTargetException();
		}
		// The walk stops at the first cause whose class is not listed, so a listed cause deeper in
		// the chain is never reached.
		while (e.getCause() != null) {
			var clsName = e.getCause().getClass().getName();
			if (!FOLLOW_CAUSE_CLASSES.contains(clsName))
				break;
			e = e.getCause();
		}
		return e;
	}

	public static String toStringShortest(Throwable e) {
		if (e == null) return null;
		e = getExceptionOrCause(e);
		return "(" + e.getClass().getName() + ") " + e.getMessage();
	}

	// including StackTraceElement
	public static String toStringShort(Throwable e) {
		if (e == null) return null;
		String s = toStringShortest(e);
		// The top stack frame is taken from the exception that was passed in, not from the
		// unwrapped one named before it.
		StackTraceElement[] st = e.getStackTrace();
		if (st != null && st.length > 0) {
			s += "\t" + st[0].toString();
		}
		return s;
	}

	/**
	 * The full stack trace, causes included, as printed by printStackTrace. Null gives null.
	 */
	public static String toFull(Throwable e) {
		if (e == null) return null;
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void main(String[] args) {
		Exception nfe = new NumberFormatException("bad number");
		System.out.println(toStringShortest(nfe));
		System.out.println(toStringShort(nfe));
	}



}
